package com.pelreren.jss.dal.repository.batch;

import java.util.Collection;

/**
 * Repository part that stores many entities in one transaction.
 */
public interface BatchRepository<T>
{
    /**
     * Inserts the new entities and merges the others; returns the stored instances in input order.
     */
    Collection<T> batchSave(Collection<T> entities);
}
