package com.pelreren.jss.dal.cache.service;

/**
 * Empties every cache of the application.
 */
public interface CacheFlushingService
{
    /**
     * Empties every cache, not only one region.
     */
    void flushAllCache();
}
