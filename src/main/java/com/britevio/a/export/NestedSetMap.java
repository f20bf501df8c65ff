/*
 * Maps each section to an inner HashMap used as a set. put records a key with a null value, and
 * membership checks and iteration look only at the inner keys.
 */
package com.britevio.a.export;

import java.util.HashMap;
import java.util.Iterator;

public class NestedSetMap extends HashMap {
	public HashMap getSection(Object key) {
		return getSubMap(key);
	}

	public void ensureKey(String key) {
		HashMap<String, String> map = getSubMap(key);
		if (map == null) {
			map = new HashMap<String, String>();
			super.put(key, map);
		}
	}

	/**
	 * The given map itself is stored for a new section; otherwise its entries are copied in, and a
	 * null merge into an existing section throws from putAll.
	 */
	public void mergeSection(Object key, HashMap merge) {
		HashMap current = getSubMap(key);
		if (current == null) {
			super.put(key, merge);
		}
		else {
			current.putAll(merge);
		}
	}

	public HashMap getSubMap(Object key) {
		return (HashMap) this.get(key);
	}

	public boolean containsEntry(Object key, Object value) {
		HashMap map = getSubMap(key);
		if (map == null)
			return false;
		else
			return map.containsKey(value);
	}

	public Iterator keysOf(Object section) {
		HashMap map = getSubMap(section);
		if (map == null)
			map = new HashMap();
		return map.keySet().iterator();
	}

	@Override
	public Object put(Object section, Object key) {
		HashMap map = getSubMap(section);
		if (map == null)
			map = new HashMap();
		if (!map.containsKey(key))
			map.put(key, null);
		return super.put(section, map);
	}
}
