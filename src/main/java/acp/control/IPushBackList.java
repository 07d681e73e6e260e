/*
 * A list that grows at its back, such as the server's log; getItems gives a copy in order.
 */
package acp.control;

import java.util.List;

public interface IPushBackList<T> {

	public abstract void pushBackItem(T item);

	public abstract List<T> getItems();

	public abstract void clear();
}
