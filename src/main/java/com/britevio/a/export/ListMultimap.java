/*
 * Maps each key to an ArrayList of items that put fills without repeats; iteratorOf returns an
 * empty iterator for an absent key.
 */
package com.britevio.a.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ListMultimap extends HashMap {
	public boolean containsItem(Object key, Object item) {
		ArrayList items = getList(key);
		if (items == null)
			return false;
		else
			return items.contains(item);
	}

	public void ensureList(String key) {
		ArrayList items = getList(key);
		if (items == null) {
			items = new ArrayList();
			super.put(key, items);
		}
	}

	public ArrayList getList(Object key) {
		return (ArrayList) this.get(key);
	}

	/**
	 * put creates the list on first use and adds the item only if it is absent. It returns the
	 * previous mapping: the same list when one existed, or null for a new key.
	 */
	@Override
	public Object put(Object key, Object item) {
		ArrayList items = getList(key);
		if (items == null)
			items = new ArrayList();
		if (!items.contains(item))
			items.add(item);
		return super.put(key, items);
	}

	public ArrayList getItems(Object key) {
		return getList(key);
	}

	/**
	 * The given list itself is stored for a new key; otherwise all of it is appended, repeats
	 * included.
	 */
	public void mergeList(Object key, ArrayList merge) {
		ArrayList current = getList(key);
		if (current == null) {
			super.put(key, merge);
		}
		else if (merge != null) {
			current.addAll(merge);
		}
	}

	public Iterator iteratorOf(Object key) {
		ArrayList items = getList(key);
		if (items == null)
			items = new ArrayList();
		return items.iterator();
	}
}
