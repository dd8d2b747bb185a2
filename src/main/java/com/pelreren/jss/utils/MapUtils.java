package com.pelreren.jss.utils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public class MapUtils
{
    /**
     * Adds the value to the collection kept under the key, creating the collection on first use.
     */
    public static <K, V> void mapIntoCollection(Map<K, Collection<V>> map, K key, V value)
    {
        getCollection(map, key).add(value);
    }

    /**
     * Adds all values to the collection kept under the key, creating the collection on first use.
     */
    public static <K, V> void mapIntoCollection(Map<K, Collection<V>> map, K key, Collection<V> values)
    {
        getCollection(map, key).addAll(values);
    }

    /**
     * Collections are LinkedLists: they keep insertion order and allow duplicates. A key mapped to
     * null counts as absent and gets a new list.
     */
    private static <K, V> Collection<V> getCollection(Map<K, Collection<V>> map, K key)
    {
        Collection<V> collection = map.get(key);
        if (collection == null)
        {
            collection = new LinkedList<V>();
            map.put(key, collection);
        }
        return collection;
    }
}
