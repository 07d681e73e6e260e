/*
 * Holds a value and tells every listener each time setValue stores one. Listeners run on the
 * thread that sets the value; the list may change while they run.
 */
package acp.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyImpl<T> implements IProperty<T> {

	private volatile T value;
	private final List<IPropertyListener<T>> listeners = new CopyOnWriteArrayList<IPropertyListener<T>>();

	public PropertyImpl(T value) {
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
		for (IPropertyListener<T> listener : listeners) {
			listener.onPropertyChange(this);
		}
	}

	@Override
	public void addListener(IPropertyListener<T> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(IPropertyListener<T> listener) {
		listeners.remove(listener);
	}
}
