/*
 * A value that can be read and observed.
 */
package acp.control;

public interface IProperty<T> {

	public abstract T getValue();

	public abstract void addListener(IPropertyListener<T> listener);

	public abstract void removeListener(IPropertyListener<T> listener);
}
