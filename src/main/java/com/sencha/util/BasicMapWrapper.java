/*
 * Wraps a Map and forwards each Map call to it, so a subclass overrides only the calls it must
 * change.
 */
package com.sencha.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** Basic map wrapper for descendants to override; every call goes to the wrapped map. */
public class BasicMapWrapper<K, V> implements Map<K, V> {

	public BasicMapWrapper(Map<K, V> map) { _baseMap = map; }

	@Override public int size() { return _baseMap.size(); }

	@Override public boolean isEmpty() { return _baseMap.isEmpty(); }

	@Override public boolean containsKey(Object key) { return _baseMap.containsKey(key); }

	@Override public boolean containsValue(Object value) { return _baseMap.containsValue(value); }

	@Override public V get(Object key) { return _baseMap.get(key); }

	@Override public V put(K key, V value) { return _baseMap.put(key, value); }

	@Override public V remove(Object key) { return _baseMap.remove(key); }

	@Override public void putAll(Map<? extends K, ? extends V> m) { _baseMap.putAll(m); }

	@Override public void clear() { _baseMap.clear(); }

	/**
	 * These are the wrapped map's own views. Removals through them, or Entry.setValue, change the
	 * map without passing through put or remove here.
	 */
	@Override public Set<K> keySet() { return _baseMap.keySet(); }

	@Override public Collection<V> values() { return _baseMap.values(); }

	@Override public Set<Entry<K, V>> entrySet() { return _baseMap.entrySet(); }

	/**
	 * Equality and hash come from the wrapped map, so the wrapper equals any map holding the same
	 * entries.
	 */
	@Override public boolean equals(Object o) { return _baseMap.equals(o); }

	@Override public int hashCode() { return _baseMap.hashCode(); }

	@Override public String toString() { return _baseMap.toString(); }

	// data
	protected Map<K, V> _baseMap;	// the wrapped map
}
