package com.pelreren.jss.objectmanagement;

/**
 * Loads one object (normally from the database) when the ObjectManager does not keep it.
 */
public interface CRUDObjectRequest<T>
{
    /**
     * @return the object, or null when there is none
     */
    T requestObject();
}
