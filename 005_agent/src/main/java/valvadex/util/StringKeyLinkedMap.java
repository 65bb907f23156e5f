package valvadex.util;

import java.util.LinkedHashMap;

public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();

	public synchronized V get(String key) {
		return map.get(key);
	}

	/**
	 * The value under key, made by create and stored when there is none.
	 */
	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}

	protected V create(String key) {
		return null;
	}
}
