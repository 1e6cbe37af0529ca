/*
 * Wraps a List and forwards each List call to it, so a subclass overrides only the calls it must
 * change. The calls that are not index-based are left to BasicCollectionWrapper, which is given
 * the same list.
 */
package com.sencha.util;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/** Basic list wrapper for descendants to override; every call goes to the wrapped list. */
public class BasicListWrapper<T> extends BasicCollectionWrapper<T> implements List<T> {

	/**
	 * Kept here typed as a List for the index-based calls below.
	 */
	public BasicListWrapper(List<T> list) { super(list); _baseList = list; }

	@Override public boolean addAll(int index, Collection<? extends T> c) { return _baseList.addAll(index, c); }

	@Override public T get(int index) { return _baseList.get(index); }

	@Override public T set(int index, T element) { return _baseList.set(index, element); }

	@Override public void add(int index, T element) { _baseList.add(index, element); }

	@Override public T remove(int index) { return _baseList.remove(index); }

	@Override public int indexOf(Object o) { return _baseList.indexOf(o); }

	@Override public int lastIndexOf(Object o) { return _baseList.lastIndexOf(o); }

	/**
	 * The iterators and the subList come from the wrapped list, so changes made through them never
	 * pass through a subclass's overrides of add, set or remove.
	 */
	@Override public ListIterator<T> listIterator() { return _baseList.listIterator(); }

	@Override public ListIterator<T> listIterator(int index) { return _baseList.listIterator(index); }

	@Override public List<T> subList(int fromIndex, int toIndex) { return _baseList.subList(fromIndex, toIndex); }

	/**
	 * Equality and hash come from the wrapped list's contents, so the wrapper equals its own list
	 * and any list with the same elements.
	 */
	@Override public boolean equals(Object o) { return _baseList.equals(o); }

	@Override public int hashCode() { return _baseList.hashCode(); }

	@Override public String toString() { return _baseList.toString(); }

	// data
	protected List<T> _baseList;	// the wrapped list
}
