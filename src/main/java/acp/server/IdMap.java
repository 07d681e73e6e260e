/*
 * Maps integer IDs in the closed range minId to maxId onto values, keeps them sorted by ID in a
 * TreeMap, and hands out free IDs round-robin, starting after the last one generated.
 */
package acp.server;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class IdMap<V> {

	protected Map<Integer, V> map = new TreeMap<Integer, V>();
	private int minId;
	private int maxId;
	protected int lastGeneratedId;

	public IdMap(int minId, int maxId) {
		this.minId = minId;
		this.maxId = maxId;
		lastGeneratedId = minId;
	}

	private int getFreeId() {
		// The long cast keeps the capacity correct for wide ranges, so 0 to 0xFFFFFF gives
		// 16,777,216 slots; a full map throws here, which also guarantees that the search below
		// finds a free ID.
		if (map.size() >= ((long) maxId - minId + 1))
			throw new RuntimeException("All IDs are assigned");
		do {
			// The counter is incremented before use, so with minId 0 the first ID is 1, and 0 is
			// handed out only after wrapping past maxId.
			lastGeneratedId++;
			if (lastGeneratedId > maxId || lastGeneratedId < minId)
				lastGeneratedId = minId;
		} while (map.containsKey(lastGeneratedId));
		return lastGeneratedId;
	}

	public int addValue(V value) {
		int id = getFreeId();
		map.put(id, value);
		return id;
	}

	public void addValueWithId(int id, V value) {
		// IDs chosen by the caller are checked only for duplicates, not against the range.
		if (map.containsKey(id))
			throw new RuntimeException("ID is already used in the map");
		map.put(id, value);
	}

	public boolean containsId(int id) {
		return map.containsKey(id);
	}

	public V getValue(int id) {
		return map.get(id);
	};

	public V popValue(int id) {
		return map.remove(id);
	}

	/**
	 * Returns the TreeMap's live view in ID order, so later changes to the map show through it.
	 */
	public Collection<V> getValues() {
		return map.values();
	}
}
