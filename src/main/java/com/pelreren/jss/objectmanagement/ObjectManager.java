package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps CRUD objects in memory, by ID and under each hash criteria given, so lookups by ID, name
 * and the like are served without the database. Lookups fall back to a request that loads the
 * object; what the request loads is kept from then on, unless objects were updated or deleted
 * while it loaded. Callers keep the objects current through
 * updateItem and deleteItem.
 */
public class ObjectManager<T extends CRUDObject>
{
    private final int maxItems;
    private final List<CRUDObjectHashCriteria<T>> hashCriteria;
    /** Kept objects by ID, least recently used first. */
    private final LinkedHashMap<Integer, T> items = new LinkedHashMap<>(16, 0.75f, true);
    /** For each criteria: hash key to the IDs of the objects with that key. */
    private final Map<CRUDObjectHashCriteria<T>, Map<Integer, Set<Integer>>> indexes = new HashMap<>();
    /** The keys each kept object is indexed under, in the order of hashCriteria (null: not indexed). */
    private final Map<Integer, Integer[]> keysById = new HashMap<>();
    /** Counts the calls to updateItem and deleteItem. */
    private long changes;

    /**
     * @param maxItems the most objects kept, the least recently used one being dropped first; 0
     *            or less keeps any number
     * @param hashCriteria the indexes to keep
     */
    public ObjectManager(int maxItems, List<CRUDObjectHashCriteria<T>> hashCriteria)
    {
        this.maxItems = maxItems;
        // The criteria list is copied. Positions in it match positions in each keysById array, so
        // its order must not change.
        this.hashCriteria = new ArrayList<>(hashCriteria);
        for (CRUDObjectHashCriteria<T> criteria : hashCriteria)
        {
            indexes.put(criteria, new HashMap<Integer, Set<Integer>>());
        }
    }

    /**
     * @return the kept object the selector finds, else the object the request loads (then kept
     *         if no object was updated or deleted meanwhile), or null
     */
    public T getItem(CRUDObjectSelector<T> selector, CRUDObjectRequest<T> request)
    {
        long seen;
        synchronized (this)
        {
            T found = find(selector);
            if (found != null)
            {
                return found;
            }
            // The count is taken before the load, which runs outside the lock, so that an object
            // loaded while a change happened is not kept over newer data.
            seen = changes;
        }
        // Runs without the lock so a slow load does not block other lookups; two threads may load
        // the same object.
        T item = request.requestObject();
        if (item != null)
        {
            synchronized (this)
            {
                // Any update or delete during the load, even of another object, stops this object
                // being kept; it is still returned.
                if (changes == seen)
                {
                    put(item);
                }
            }
        }
        return item;
    }

    /**
     * Hands the kept objects the selector matches to the request, keeps every object of the list
     * it returns, and returns that list in the request's order.
     */
    public List<T> getItems(CRUDObjectsSelector<T> selector, CRUDObjectsRequest<T> request)
    {
        List<T> kept = new ArrayList<>();
        synchronized (this)
        {
            for (T item : items.values())
            {
                if (selector.matches(item))
                {
                    kept.add(item);
                }
            }
        }
        // The request runs without the lock; the kept objects it receives may change meanwhile.
        List<T> all = request.requestObjects(kept);
        synchronized (this)
        {
            for (T item : all)
            {
                put(item);
            }
        }
        Comparator<T> comparator = request.getComparator();
        if (comparator != null)
        {
            // The list is sorted in place after its objects are kept.
            Collections.sort(all, comparator);
        }
        return all;
    }

    /**
     * Keeps an object just loaded, in place of any kept object with its ID.
     */
    public synchronized void readItem(T item)
    {
        put(item);
    }

    /**
     * Keeps the changed object in place of the kept one with its ID and re-indexes it.
     */
    public synchronized void updateItem(T item)
    {
        changes++;
        put(item);
    }

    public synchronized void deleteItem(T item)
    {
        changes++;
        remove(item.getID());
    }

    private T find(CRUDObjectSelector<T> selector)
    {
        Map<Integer, Set<Integer>> index = indexes.get(selector.getHashCriteria());
        if (index == null)
        {
            // With no index for the criteria, every kept object is scanned, least recently used
            // first, and the first match is returned.
            for (T item : items.values())
            {
                if (selector.matches(item))
                {
                    return item;
                }
            }
            return null;
        }
        // The IDs share the key; matches weeds out collisions. On this access-ordered map, each
        // items.get marks a candidate as recently used, even one that does not match.
        Set<Integer> ids = index.get(selector.getHashKey());
        if (ids != null)
        {
            for (Integer id : ids)
            {
                T item = items.get(id);
                if (item != null && selector.matches(item))
                {
                    return item;
                }
            }
        }
        return null;
    }

    /** Objects not saved yet (negative ID) are not kept. */
    private void put(T item)
    {
        int id = item.getID();
        // Negative IDs are not kept; isNewObject treats -1 as not stored.
        if (id < 0)
        {
            return;
        }
        // The old entry is removed with its index keys first, because its indexed fields may have
        // changed.
        remove(id);
        items.put(id, item);
        Integer[] keys = new Integer[hashCriteria.size()];
        for (int i = 0; i < keys.length; i++)
        {
            CRUDObjectHashCriteria<T> criteria = hashCriteria.get(i);
            try
            {
                // If the field is unset, the criteria throws NullPointerException; keys[i] then
                // stays null, and remove skips it.
                keys[i] = criteria.getHashKey(item);
            }
            catch (NullPointerException e)
            {
                // the field this criteria hashes is not set: the object is not indexed under it
                continue;
            }
            Set<Integer> ids = indexes.get(criteria).get(keys[i]);
            if (ids == null)
            {
                ids = new HashSet<>();
                indexes.get(criteria).put(keys[i], ids);
            }
            ids.add(id);
        }
        keysById.put(id, keys);
        if (maxItems > 0 && items.size() > maxItems)
        {
            // The map is in access order, so its first key is the least recently used. The object
            // just put is last, so it is never the one evicted, and one eviction brings the size
            // back to maxItems.
            Iterator<Integer> eldest = items.keySet().iterator();
            remove(eldest.next());
        }
    }

    private void remove(int id)
    {
        // Every kept ID has a keysById entry, so keys is not null below.
        if (items.remove(id) == null)
        {
            return;
        }
        Integer[] keys = keysById.remove(id);
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == null)
            {
                continue;
            }
            Map<Integer, Set<Integer>> index = indexes.get(hashCriteria.get(i));
            Set<Integer> ids = index.get(keys[i]);
            if (ids != null)
            {
                ids.remove(id);
                // Empty sets are dropped so the index does not keep keys of objects that are gone.
                if (ids.isEmpty())
                {
                    index.remove(keys[i]);
                }
            }
        }
    }
}
