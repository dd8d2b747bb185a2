package com.pelreren.jss.utils;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CollectionUtils {
	/**
	 * A convenience method that creates an ArrayList with Objects already in it.
	 * 
	 * @param ts
	 * @return a new ArrayList
	 */
	public static <T> ArrayList<T> arrayListWithObjects(T... ts) {
		ArrayList<T> output = new ArrayList<T>(ts.length);
		fillCollectionWithObjects(output, ts);
		return output;
	}

	/**
	 * A convenience method that creates a LinkedList with Objects already in it.
	 * 
	 * @param ts
	 * @return a new LinkedList
	 */
	public static <T> LinkedList<T> linkedListWithObjects(T... ts) {
		LinkedList<T> output = new LinkedList<T>();
		fillCollectionWithObjects(output, ts);
		return output;
	}

	/**
	 * A convenience method that creates a HashSet with Objects already in it.
	 * 
	 * @param ts
	 * @return a new HashSet
	 */
	public static <T> HashSet<T> hashSetWithObjects(T... ts) {
		HashSet<T> output = new HashSet<T>();
		fillCollectionWithObjects(output, ts);
		return output;
	}

	private static <T> void fillCollectionWithObjects(Collection<T> collection, T... ts) {
		for (T t : ts) {
			collection.add(t);
		}
	}

	/**
	 * A convenience method that returns true if the provided Collection is
	 * non-null and empty.
	 * 
	 * @param c
	 * @return true if the provided Collection is non-null and empty, false if
	 *         it is null or has elements.
	 */
	public static <T> boolean isEmpty(Collection<T> c) {
		// A null collection counts as not empty.
		return c != null && c.isEmpty();
	}

	public static <T> boolean addIfNonNull(Collection<T> collection, T element) {
		// A null element is never added and gives false.
		return element != null && collection.add(element);
	}

	/**
	 * Removes all objects from the collection that match the provided Selector,
	 * and returns a list with all removed objects.
	 * 
	 * @param collection
	 * @param selector
	 * @return a List with all objects that were removed
	 */
	public static <T> List<T> remove(Collection<T> collection, Selector<T> selector) {
		List<T> objectsToRemove = new LinkedList<T>();
		for (T o : collection) {
			if (selector.matches(o)) {
				objectsToRemove.add(o);
			}
		}
		
		// try to remove the matched objects in place, if the collection allows
		// for it. Otherwise use removeAll
		try {
			// removeIf keeps the collection's own iteration order and works where add does not
			// (a map's values view); it drops the very objects matched above, so the selector runs
			// once. removeAll would instead drop every element equal to a matched one, including
			// equal elements the selector did not match.
			Set<T> matched = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
			matched.addAll(objectsToRemove);
			collection.removeIf(matched::contains);
		} catch (UnsupportedOperationException e) {
			collection.removeAll(objectsToRemove);
		}
		
		return objectsToRemove;
	}

	/**
	 * @deprecated Use remove(Collection(T), Selector(T)) instead.
	 */
	@Deprecated
	public static <T> List<T> removeGeneric(Collection<? extends T> collection,
			Selector<T> selector) {
		List<T> objectsToRemove = new LinkedList<T>();
		for (T o : collection) {
			if (selector.matches(o)) {
				objectsToRemove.add(o);
			}
		}
		collection.removeAll(objectsToRemove);
		return objectsToRemove;
	}

	/**
	 * Despite the name, this leaves the source collection untouched. It appends every non-matching
	 * element to results and keeps any elements already in results.
	 */
	public static <T> void remove(Collection<T> collection, Selector<T> selector,
			Collection<T> results) {
		for (T o : collection) {
			if (!selector.matches(o)) {
				results.add(o);
			}
		}
	}

	/**
	 * Returns an Object from the Collection matching the selector, or null if
	 * no match was found.
	 * 
	 * @param collection
	 * @param selector
	 * @return the Object in the Collection satisfying the selector, or null if
	 *         no object was found.
	 */
	public static <T> T get(Collection<T> collection, Selector<T> selector) {
		for (T o : collection) {
			if (selector.matches(o)) {
				return o;
			}
		}
		return null;
	}

	public static <T> boolean contains(Collection<T> collection, Selector<T> selector) {
		// A matching element that is null is reported as not contained, because get also returns
		// null when nothing matches.
		return get(collection, selector) != null;
	}

	/**
	 * Returns a list of all objects in a collection that match the provided
	 * selector. If no objects match, or the collection is empty, the list will
	 * be empty. Objects in the returned list will occur in the order in which
	 * they were provided in the collection, if the collection has an order.
	 * 
	 * @param collection
	 * @param selector
	 * @return a list of all objects in a collection that match the provided
	 *         selector.
	 */
	public static <T> List<T> getAll(Collection<T> collection, Selector<T> selector) {
		List<T> output = new LinkedList<T>();
		for (T o : collection) {
			if (selector.matches(o)) {
				output.add(o);
			}
		}
		return output;
	}

	public static int size(Collection<?>... cs) {
		int size = 0;
		for (Collection<?> c : cs) {
			// Throws NullPointerException if any argument collection is null.
			size += c.size();
		}
		return size;

	}

	public static <T> Collection<T> intersection(Collection<T> c1, Collection<T> c2,
			EqualitySelector<T> selector) {
		Collection<T> intersection = new LinkedList<T>();
		for (T o1 : c1) {
			for (T o2 : c2) {
				// The inner loop stops at the first match, so each element of c1 is added at most
				// once. Duplicates within c1 are all kept. The cost is the size of c1 times the
				// size of c2.
				if (selector.equals(o1, o2)) {
					intersection.add(o1);
					break;
				}
			}
		}
		return intersection;
	}

	public static <T, K> Collection<K> getCollectionFromCollection(Collection<T> objects,
			MethodSelector<T, K> selector) {
		Collection<K> output = new LinkedList<K>();
		for (T o : objects) {
			output.add(selector.performMethod(o));
		}
		return output;
	}

	/**
	 * Provides a method of getting an array from a collection generically. The
	 * generated array will be in the order returned when iterating over the
	 * collection, so the order of the returned array should only be `trusted`
	 * if the provided collection is ordered.
	 * 
	 * The parameter {@code arrayWithOutputSize} is used to provide the type of
	 * the return array, as in {@link Collection#toArray(Object[])}.
	 * 
	 * @param objects
	 * @param selector
	 * @param arrayWithOutputSize
	 * @return an array with the selector's result for each object
	 */
	public static <T, K> K[] getArrayFromCollection(Collection<T> objects,
			MethodSelector<T, K> selector, K[] arrayWithOutputSize) {
		// As with Collection.toArray, the given array is filled when it is large enough and a new
		// one is allocated otherwise.
		return getCollectionFromCollection(objects, selector).toArray(arrayWithOutputSize);
	}

	/**
	 * @param c
	 * @return null if c is null, else the first element in c
	 */
	public static <T> T getFirstElement(Collection<T> c) {
		if (c == null) {
			return null;
		}
		// Returns whatever the iterator yields first. For an unordered collection that element is
		// not fixed, and an empty collection gives null.
		for (T element : c) {
			return element;
		}
		return null;
	}

	/**
	 * Limits the size of a Collection by removing all elements after the first
	 * {@code limit} elements, and returning all elements removed
	 * 
	 * @param c
	 * @param limit
	 * @return all elements removed
	 */
	public static <T> Collection<T> limitSize(Collection<T> c, int limit) {
		List<T> removed = new LinkedList<T>();
		int collectionSize = c.size();
		// A negative limit, or a collection already within the limit, removes nothing and returns
		// an empty list.
		if (limit >= 0 && (collectionSize) > limit) {
			int i = 0;
			for (Iterator<T> elements = c.iterator(); elements.hasNext();) {
				if (i < limit) {
					i++;
					elements.next();
				} else {
					// Removed through the iterator, so an equal element within the limit stays.
					removed.add(elements.next());
					elements.remove();
				}
			}
		}
		return removed;
	}

	/**
	 * Java picks this overload over the Collection version for any argument whose static type is
	 * List. It removes by index from the end of the first size positions. With size 2, the list
	 * (a, b, c, d) becomes (a, b) and (c, d) is returned.
	 */
	public static <T> Collection<T> limitSize(List<T> c, int size) {
		List<T> removed = new LinkedList<T>();
		if (size < 0)
			return removed;
		while (c.size() > size) {
			removed.add(c.remove(size));
		}
		return removed;
	}

	/**
	 * Transforms a collection of type T to a collection of type K using the
	 * provided transformer.
	 * 
	 * @param c
	 * @param transformer
	 * @return The transformed collection
	 */
	public static <T, K> Collection<K> transform(Collection<T> c, Transformer<T, K> transformer) {

		Collection<K> output = new LinkedList<K>();
		for (T t : c) {
			output.add(transformer.transform(t));
		}
		return output;
	}

	/**
	 * Removes all duplicate objects from a collection. Example: in a collection
	 * (a, b, c, b, d, e, b, a) all but one copy of b and of a would be removed.
	 * There will be no guarantee about which copy of an object is kept.
	 * 
	 * @param collection
	 */
	public static <T> void removeDuplicates(Collection<T> collection) {
		// Keeps an element only when it is the last remaining copy: a copy is dropped while
		// frequency is still above 1. For (a, b, a) the first a goes and the result is (b, a).
		// Each step rescans the whole collection, so the cost is quadratic. The collection's
		// iterator must support remove.
		for (Iterator<T> iterator = collection.iterator(); iterator.hasNext();) {
			T object = iterator.next();
			if (Collections.frequency(collection, object) > 1) {
				iterator.remove();
			}
		}
	}

	public static final Function<String, Integer> TO_INTEGER = new Function<String, Integer>() {
		@Override
		public Integer apply(String input) {
			// Throws NumberFormatException for non-numeric input and for values outside the int
			// range.
			return Integer.parseInt(input);
		}
	};

	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <T> LinkedList<T> newLinkedList() {
		return new LinkedList<T>();
	}

	public static <T> HashSet<T> newHashSet() {
		return new HashSet<T>();
	}
}
