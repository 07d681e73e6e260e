/*
 * Thread-safe IPushBackList; getItems returns a copy, so a reader never sees the list change.
 */
package acp.control;

import java.util.ArrayList;
import java.util.List;

public class PushBackListImpl<T> implements IPushBackList<T> {

	private final List<T> items = new ArrayList<T>();

	@Override
	public synchronized void pushBackItem(T item) {
		items.add(item);
	}

	@Override
	public synchronized List<T> getItems() {
		return new ArrayList<T>(items);
	}

	@Override
	public synchronized void clear() {
		items.clear();
	}
}
