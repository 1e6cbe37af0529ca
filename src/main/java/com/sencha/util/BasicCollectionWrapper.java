/*
 * Forwards each Collection operation to a wrapped collection kept in a protected field, so
 * subclasses can override just the methods they need while the rest pass through. No copy is made:
 * changes through the wrapper land in the wrapped collection, and the reverse.
 */
package com.sencha.util;

import java.util.Collection;
import java.util.Iterator;

/** Basic collection wrapper for descendants to override before choosing
 a collection type. */
public class BasicCollectionWrapper<T>  implements Collection<T> {

	
	
	/**
	 * Stores the reference itself, so later changes to the passed collection show through the
	 * wrapper.
	 */
	public BasicCollectionWrapper(Collection<T> collection) { _baseCollection = collection; }
	
	
	
	// collection members
	@Override public int size() { return _baseCollection.size(); }

	@Override public boolean isEmpty() { return _baseCollection.isEmpty(); }

	@Override public boolean contains(Object o) { return _baseCollection.contains(o); }

	@Override public Iterator<T> iterator() { return _baseCollection.iterator(); }

	@Override public Object[] toArray() { return _baseCollection.toArray(); }

	/**
	 * Fills or replaces the given array by the wrapped collection's own rules.
	 */
	@Override public <T1> T1[] toArray(T1[] a) { return _baseCollection.toArray(a); }

	@Override public boolean add(T t) { return _baseCollection.add(t); }

	@Override public boolean remove(Object o) { return _baseCollection.remove(o); }

	@Override public boolean containsAll(Collection<?> c) { return _baseCollection.containsAll(c); }

	@Override public boolean addAll(Collection<? extends T> c) { return _baseCollection.addAll(c); }

	@Override public boolean removeAll(Collection<?> c) { return _baseCollection.removeAll(c); }

	@Override public boolean retainAll(Collection<?> c) { return _baseCollection.retainAll(c); }

	@Override public void clear() { _baseCollection.clear(); }
	
	
	// data
	protected Collection<T> _baseCollection;	// the wrapped collection
	
	
}
