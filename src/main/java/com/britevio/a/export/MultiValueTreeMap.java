/*
 * Sorted map from each key to a TreeSet of that key's distinct values. put adds the value into the
 * key's set instead of replacing it, and every other method reads or extends that set through
 * getSet.
 */
package com.britevio.a.export;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class MultiValueTreeMap extends TreeMap {
@Override
public Object put(Object key, Object value) {
	TreeSet set = getSet(key);
	if (set == null) {
		set = new TreeSet();
	}
	if(!set.contains(value)){
		set.add(value);
	}
	// Returns the previous mapping, which is the same set object when the key already existed, not
	// an earlier single value.
	return super.put(key, set);
}

public boolean containsEntry(Object key, Object value) {
	TreeSet set = getSet(key);
	if (set == null)
		return false;
	else
		return set.contains(value);
}

public void addKey(String key) {
	TreeSet set = getSet(key);
	if (set == null) {
		set = new TreeSet();
		super.put(key, set);
	}
}

public Iterator valuesIterator(Object key) {
	TreeSet set = getSet(key);
	if (set == null)
		set = new TreeSet();
	return set.iterator();
}

public TreeSet getValues(Object key) {
	return getSet(key);
}

/**
 * When the key is absent, the caller's set itself is stored, so later puts for that key also
 * change the caller's set.
 */
public void mergeValues(Object key, TreeSet values) {
	TreeSet set = getSet(key);
	if (set == null)
		super.put(key, values);
	else
		set.addAll(values);
}

/**
 * Returns null for an absent key, and getValues passes that null on unchanged.
 */
public TreeSet getSet(Object key) {
	Object value = get(key);
	return (TreeSet) value;
}

}
