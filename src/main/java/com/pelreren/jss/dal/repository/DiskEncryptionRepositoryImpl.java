/*
 * Supplies the new-entity check for batch operations and per-entity cache eviction for disk
 * encryption entities in the shared JSSCache cache.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DiskEncryptionEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;

@CacheConfig(cacheNames = "JSSCache")
public class DiskEncryptionRepositoryImpl extends BatchRepositoryImpl<DiskEncryptionEntity> implements CacheEvictable<DiskEncryptionEntity> {
    /**
     * An entity is new exactly when its id is null.
     */
    @Override
    protected boolean isNew(DiskEncryptionEntity diskEncryptionEntity) {
        return diskEncryptionEntity.getId() == null;
    }

    /**
     * Eviction comes from the annotations on the empty method, so it only happens when the call
     * passes through Spring's proxy; the entity must carry the cached id and name.
     */
    @Override
    @Caching(evict = {
        @CacheEvict(key = DiskEncryptionRepository.DISK_ENCRYPTION_ID_CACHE_PREFIX + "+#a0.id"),
        @CacheEvict(key = DiskEncryptionRepository.DISK_ENCRYPTION_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                ".cacheKeyEncode(#a0.name)")
    })
    public void evictCacheItem(DiskEncryptionEntity diskEncryption) { }
}
