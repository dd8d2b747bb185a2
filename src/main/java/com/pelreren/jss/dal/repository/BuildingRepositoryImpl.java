/*
 * Carries out BuildingRepository's batch save and per-building cache eviction, both acting on the
 * shared JSSCache cache.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BuildingEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.transaction.annotation.Transactional;

@CacheConfig(cacheNames = "JSSCache")
public class BuildingRepositoryImpl extends BatchRepositoryImpl<BuildingEntity> implements CacheEvictable<BuildingEntity> {

    /**
     * A building counts as new exactly when its id is null.
     */
    @Override
    protected boolean isNew(BuildingEntity buildingEntity) {
        return buildingEntity.getId() == null;
    }

    /**
     * Eviction runs after the batch save returns, so a thrown exception leaves the cache as it
     * was; the whole batch runs in one transaction.
     */
    @Override
    @CacheEvict(allEntries = true)
    @Transactional
    public Collection<BuildingEntity> batchSave(Collection<BuildingEntity> entities) {
        return super.batchSave(entities);
    }

    /**
     * The empty body is enough because eviction comes from the annotations, which Spring applies
     * only to calls made through its proxy, not from inside this class.
     */
    @Override
    @Caching(evict = {
        @CacheEvict(key = BuildingRepository.BUILDING_ID_CACHE_PREFIX + "+#a0.id"),
        @CacheEvict(key = BuildingRepository.BUILDING_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                ".cacheKeyEncode(#a0.name)")
    })
    public void evictCacheItem(BuildingEntity building) { }
}
