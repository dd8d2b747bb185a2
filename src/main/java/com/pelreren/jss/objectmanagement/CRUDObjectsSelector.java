package com.pelreren.jss.objectmanagement;

/**
 * Picks the kept objects that belong to a list request.
 */
public interface CRUDObjectsSelector<T>
{
    /**
     * Called under the manager's lock for every kept object, so it should not load anything.
     */
    boolean matches(T object);
}
