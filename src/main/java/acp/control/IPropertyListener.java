/*
 * Told each time the value of an observed property is set.
 */
package acp.control;

public interface IPropertyListener<T> {

	public abstract void onPropertyChange(IProperty<T> property);
}
