package com.pelreren.jss.objectmanagement;

/**
 * Finds one kept object: through the index of the named hash criteria, under the given key, then
 * by matches, which also weeds out hash collisions.
 */
public interface CRUDObjectSelector<T>
{
    boolean matches(T object);

    CRUDObjectHashCriteria<T> getHashCriteria();

    /**
     * Must equal getHashCriteria().getHashKey(o) for the object sought, or the index misses it.
     */
    int getHashKey();
}
