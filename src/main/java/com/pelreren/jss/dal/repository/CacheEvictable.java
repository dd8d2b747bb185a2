package com.pelreren.jss.dal.repository;

/**
 * Interface for indicating that a cache can be evicted for a specific cache item identifier
 */
public interface CacheEvictable<T> {
    /**
     * Implementations evict the cached entries derived from the given item.
     */
    void evictCacheItem(T cacheItem);
}
