package com.pelreren.jss.objectmanagement;

/**
 * One way of indexing the objects an ObjectManager keeps, such as by ID or by name. A
 * CRUDObjectSelector that names this criteria must give, as its hash key, the value this gives for
 * the object it looks for.
 */
public interface CRUDObjectHashCriteria<T>
{
    /**
     * Equal objects must give equal keys; different objects may share a key.
     */
    int getHashKey(T object);
}
