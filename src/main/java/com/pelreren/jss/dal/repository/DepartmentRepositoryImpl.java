/*
 * Carries out DepartmentRepository's batch save and per-department cache eviction in the shared
 * JSSCache cache.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DepartmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

import java.util.Collection;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.transaction.annotation.Transactional;

@CacheConfig(cacheNames = "JSSCache")
public class DepartmentRepositoryImpl extends BatchRepositoryImpl<DepartmentEntity> implements CacheEvictable<DepartmentEntity> {

    /**
     * A department is new exactly when its id is null.
     */
    @Override
    protected boolean isNew(DepartmentEntity departmentEntity) {
        return departmentEntity.getId() == null;
    }

    /**
     * Clears all of JSSCache only after the batch save returns normally; the save runs in one
     * transaction.
     */
    @Override
    @CacheEvict(allEntries = true)
    @Transactional
    public Collection<DepartmentEntity> batchSave(Collection<DepartmentEntity> entities) {
        return super.batchSave(entities);
    }

    /**
     * No body is needed: Spring's proxy evicts the id and name keys from the annotations when the
     * call comes through it, and calls from inside this class skip that step.
     */
    @Override
    @Caching(evict = {
        @CacheEvict(key = DepartmentRepository.DEPARTMENT_ID_CACHE_PREFIX + "+#a0.id"),
        @CacheEvict(key = DepartmentRepository.DEPARTMENT_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                ".cacheKeyEncode(#a0.name)")
    })
    public void evictCacheItem(DepartmentEntity department) { }
}
