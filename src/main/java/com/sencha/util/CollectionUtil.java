package com.sencha.util;

import com.sencha.util.functional.Action;
import com.sencha.util.functional.Action2;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collection utility methods. */
public final class CollectionUtil {

	/** Flattens a collection into a map using a transform function to
		 get a key for each item. */
	public static <K, V> MonadicMap<K, V> map(Collection<? extends V> collection, Func<V, K> mapper) {
		// create map, project all items from collection into map
		Map<K, V> mappedItems = new LinkedHashMap<>();
		// Items that map to the same key overwrite earlier ones, so the last item wins. The
		// insertion order of first keys is kept.
		for (V item : collection) {
			K key = mapper.map(item);

			mappedItems.put(key, item);
		}
		return wrap(mappedItems);
	}
	
	/** Indexes (without de-duplicating) via an index function using a map that produces ordered lists for each index. */
	public static <K, V> MonadicMap<K, ? extends Collection<V>> index(Collection<V> items, Func<V, K> keyGetter) {
		// create map, project all items from collection into map
		Map<K, MonadicList<V>> map = new LinkedHashMap<>();
		
		for (V item: items) {
			K key = keyGetter.map(item);
			
			// Items whose key is null are dropped, not grouped.
			if (key != null) {
				MonadicList<V> group = null;
				if (map.containsKey(key)) {
					group = map.get(key);
				} else {
					group = wrap(new ArrayList<V>());
					map.put(key, group);
				}
				
				group.add(item);
			}
		}
		
		return wrap(map);
	}
	
	
	/** Converts a collection using a methodology defined in the inner class. */
	public static abstract class Transformer<T, U> {

		/** Transforms items and adds them to the given output collection. */
		public abstract void transform(T input, List<U> output);
		
		
		/** Converts a collection using a methodology defined in the inner class. */
		public List<U> transform(Collection<? extends T> items) {
			List<U> output = new ArrayList<>();
			for (T item : items)
				transform(item, output);
			return output;
		}

	}
	
	/** Transform a collection into another using a mapping function.  */
	public static <I, O> MonadicList<O> transform(Collection<? extends I> collection, Func<I, O> mapper) {
		List<O> transformed = new ArrayList<O>();
		
		for (I input : collection) {
			O output = mapper.map(input);
			transformed.add(output);
		}
		
		return wrap(transformed);
	}
	
	/** Transform a map into another using a mapping function.  */
	public static <T, U, V> MonadicMap<T, V> transform(Map<T, ? extends U> input, Func<U, V> mapper) {
		Map<T, V> output = new LinkedHashMap<>();
		
		for (Map.Entry<T, ? extends U> entry : input.entrySet()) {
			output.put(entry.getKey(), mapper.map(entry.getValue()));
		}
		
		return wrap(output);
	}
	
	/** Filter a list using a filter function. */
	public static <T> MonadicList<T> filter(Collection<? extends T> input, Filter<T> filter) {
		List<T> output = new ArrayList<>();
		
		for (T t : input) {
			if (filter.test(t)) output.add(t);
		}
		
		return wrap(output);
	}
	
	/** Transform a collection using a transformation class (for operations that
	 need to chain input items together into a single output)  */
	public static <T, U> MonadicList<U> transform(List<? extends T> input, Transformer<T, U> transformer) {
		return wrap(transformer.transform(input));
	}
	
	/** Filters a list so only non-null items are returned. */
	public static <T> MonadicList<T> notNull(Collection<T> input) {
		return filter(input, new Filter<T>() {
			@Override public boolean test(T input) {
				return input != null;
			}
		});
	}
	
	/** Filters out both null or empty string items. */
	public static <T> MonadicList<T> notNullOrEmpty(Collection<T> input) {
		return filter(input, new Filter<T>(){

			@Override
			public boolean test(T input) {
				// Only String items are checked for emptiness. Any other non-null object passes.
				if (input instanceof String) return !StringUtil.isNullOrEmpty((String)input);
				else if (input != null) return true;
				return false;
			}
			
		});
	}

	
	/** Applies a method with an action on each item in a list. */
	public static <T, U extends Collection<? extends T>> U apply(U collection, Action<T> proc) {
		for (T item : collection) proc.process(item);
		return collection;
	}
	
	/** Applies a method with an action on each item in a list and a secondary argument. */
	public static <T, U extends Collection<? extends T>, V> U apply(U collection, Action2<T, V> proc, V arg) {
		for (T item : collection) proc.process(item, arg);
		return collection;
	}

	/** Returns elements in an array-list (ordered). */
	public static <T> List<T> toList(T... items) {
		List<T> list = new ArrayList<>();
		Collections.addAll(list, items);
		return new MonadicList<T>(list);
	}

	/** Wraps up the given list with a monadic list wrapper. */
	public static <T> MonadicList<T> toList(Collection<T> collection) {
		// A list is wrapped, not copied, so later changes to it show through. Other collections
		// are copied into an ArrayList.
		if (collection instanceof List) {
			List<T> list = (List<T>)collection;
			if (list instanceof MonadicList) return (MonadicList<T>)list;
			return new MonadicList<T>(list);
		}
		return new MonadicList<>(new ArrayList<>(collection));
	}
	
	/** Returns only elements which occur in both collections, in the order of the first collection.
	 (Equality is based on the Object's .equals() comparison.) */
	public static <T> List<T> intersect(Collection<T> input1, Collection<T> input2) {
		// Lookup goes through a set built from input2. Duplicates in input1 are kept and the order
		// of input1 is preserved.
		final HashSet<T> set = new HashSet<>();
		set.addAll(input2);
		return filter(input1,
			new Filter<T>() {
				@Override public boolean test(T input) {
					return set.contains(input);
				}
			}
		);
	}
	
	/** Gets a monadic list wrapper for a plain collection (or itself, if it's already). */
	public static <T> MonadicList<T> wrap(Collection<T> collection) {
		// A MonadicList is returned as the same object. Otherwise a MonadicList is built around
		// the list from toList.
		if (collection instanceof MonadicList) return (MonadicList<T>)collection;
		return new MonadicList<>(toList(collection));
	}
	
	/** Wraps up an array to allow for array operations. */
	public static <T> MonadicList<T> wrap(T... items) {
		return new MonadicList<>(toList(items));
	}
	
	public static <K, V> MonadicMap<K, V> wrap(Map<K, V> map) {
		if (map instanceof MonadicMap) return (MonadicMap<K, V>)map;
		return new MonadicMap<K, V>(map);
	}

	
	/** Converts a generic enumeration to an arraylist */
	public static <T> List<T> toList(Enumeration<T> enumeration) {
		List<T> list = new ArrayList<>();
		while (enumeration.hasMoreElements()) {
			list.add(enumeration.nextElement());
		}
		return list;
	}

	/** Determines if a collection is null or empty. */
	public static boolean isNullOrEmpty(Collection collection) {
		return (collection == null || collection.isEmpty());
	}
	
	/** Copies a list into a new one (the shallow elements are not cloned). */
	public static <T> MonadicList<T> copy(Collection<T> collection) {
		return new MonadicList<>(new ArrayList<>(collection));
	}
	
	/////////////////// Monadic Collection Wrappers //////////////////
	
	/** A monadic list wrapper to permit a simplified syntax of pass-through time-saving 
	 utility methods for a regular list of objects. */
	public static class MonadicList<T> extends BasicListWrapper<T> {
		/**
		 * Adds go straight to the underlying list.
		 */
		@Override public boolean add(T t) { return _baseList.add(t); }
		
		public MonadicList(List<T> list) { super(list); }
		
		/** Applies a function to each of the items and returns the list again. */
		public MonadicList<T> apply(final Action<T> proc) { 
			CollectionUtil.apply(_baseList, proc); return this; 
		}
		
		/** Applies a function to each of the items and returns the list again. */
		public <V> MonadicList<T> apply(Action2<T, V> proc, V arg) { 
			CollectionUtil.apply(_baseList, proc, arg); return this; 
		}
		
		/** Applies the mapping function to target type for each of the members in
		 * the list.
		 */
		public <U> MonadicList<U> transform(Func<T, U> mapper) {
			return CollectionUtil.wrap(CollectionUtil.transform(_baseList, mapper));
		}
		
		/** Applies the transformation on the contents of a list. */
		public <U> MonadicList<U> transform(Transformer<T, U> transformer) {
			return CollectionUtil.wrap(CollectionUtil.transform(_baseList, transformer));
		}
		
		/** Applies the filter to submitted values. */
		public MonadicList<T> filter(Filter<T> filter) {
			return CollectionUtil.wrap(CollectionUtil.filter(_baseList, filter));
		}
		
		/** Maps the contents by key, using a function to get the key of each item.  Can also be used to de-duplicate. */
		public <U> Map<U, T> map(Func<T, U> keyGetter) {
			// When keys collide, the last item is kept.
			return CollectionUtil.map(_baseList, keyGetter);
		}
		
		/** Indexes (without de-duplicating) via an index function using a map that produces ordered lists for each index. */
		public <U> MonadicMap<U, ? extends Collection<T>> index(Func<T, U> keyGetter) {
			return CollectionUtil.index(_baseList, keyGetter);
		}
		
		/** Returns this list with the other list intersected with itself. */
		public MonadicList<T> intersect(List<T> list) {
			// Returns a new list. This list is left unchanged.
			return CollectionUtil.wrap(CollectionUtil.intersect(_baseList, list));
		}
		
		/** Appends the list of items to this list. */
		public MonadicList<T> append(final Collection<T> collection) {
			if (collection != null) _baseList.addAll(collection);
			return this;
		}
		
		/** Appends the list of items to this list. */
		@SuppressWarnings("unchecked")
		public MonadicList<T> append(final T... items) {
			if (items != null) Collections.addAll(_baseList, items);
			return this;
		}
		
		/** Reverses a list in place and returns the same object. */
		public MonadicList<T> reverse() { Collections.reverse(_baseList); return this; }
		
		/** Returns a list copy of this list. */
		public MonadicList<T> copy() { return CollectionUtil.copy(_baseList); }
		
		/** Sorts list using a custom comparator. */
		public MonadicList<T> doSort(Comparator<T> comparator) { 
			// Sorts the underlying list in place.
			Collections.sort(_baseList, comparator); return this; 
		}

		/** Converts the elements using a converter function into an array. */
		public Class[] convert(Func<Object, Class> func) {
			// TODO: Implement
			throw new UnsupportedOperationException("Not supported yet.");
		}
		
		/** Joins this collection with a string separator for each item. */
		public String join(String separator) {
			return StringUtil.join(_baseList, separator);
		}
		
		/** Filters a list so only non-null items are returned. */
		public MonadicList<T> notNull() {
			return CollectionUtil.wrap(CollectionUtil.notNull(_baseList));
		}
		
		/** Filters out both null or empty string items. */
		public MonadicList<T> notNullOrEmpty() {
			return CollectionUtil.wrap(CollectionUtil.notNullOrEmpty(_baseList));
		}
	}
	
	/** A monadic map wrapper to permit a simplified syntax of pass-through
	 * time-saving utility methods for a regular map. */
	public static class MonadicMap<K, V> extends BasicMapWrapper<K, V> {
		public MonadicMap(Map<K, V> _baseMap) { super(_baseMap); }
		
		/** Applies the transformation on the contents of a map. */
		public <U> MonadicMap<K, U> transform(Func<V, U> mapper) {
			// The result is a new LinkedHashMap in this map's iteration order.
			return CollectionUtil.wrap(CollectionUtil.transform(_baseMap, mapper));
		}
		
		/** Add entries from another map. */
		public MonadicMap<K, V> addAll(Map<K, V> map) {
			// Modifies this map in place and returns it for chaining.
			putAll(map);
			return this;
		}
	}
}
