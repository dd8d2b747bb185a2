package com.pelreren.jss.objectmanagement;

import java.util.Comparator;
import java.util.List;

/**
 * Completes a list request: it receives the kept objects that matched and returns the full list,
 * normally adding the objects it loads that are not kept yet.
 */
public interface CRUDObjectsRequest<T>
{
    /**
     * objectsInCache may be empty. The returned list must be mutable, since ObjectManager sorts it
     * in place.
     */
    List<T> requestObjects(List<T> objectsInCache);

    /**
     * @return the order of the returned list, or null to keep the order requestObjects gave
     */
    Comparator<T> getComparator();
}
