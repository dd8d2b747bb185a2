/*
 * Caches departments in the shared JSSCache cache under an id key and a name key, where the name
 * key uses CacheUtils.cacheKeyEncode. Lookups by id or name fill one key each, single save and
 * saveAndFlush put the returned entity under both keys, and single delete evicts both. Bulk saves
 * and deletes clear every entry in JSSCache. The findAll variants and findAllByOrderByNameAsc are
 * not cached. evictCacheItem, carried out by DepartmentRepositoryImpl, drops both keys for a
 * department without a database call.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DepartmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface DepartmentRepository extends JpaRepository<DepartmentEntity, Integer>, BatchRepository<DepartmentEntity>, CacheEvictable {
    /**
     * SpEL string literals; findOne(12) is cached under "DepartmentID-12".
     */
    String DEPARTMENT_ID_CACHE_PREFIX = "'DepartmentID-'";
    String DEPARTMENT_NAME_CACHE_PREFIX = "'DepartmentName-'";

    @Cacheable(key = DEPARTMENT_ID_CACHE_PREFIX + "+#a0")
    DepartmentEntity findOne(Integer departmentId);

    /**
     * The key is the prefix joined with the static cacheKeyEncode result for the name argument.
     */
    @Cacheable(key = DEPARTMENT_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
            ".cacheKeyEncode(#a0)")
    DepartmentEntity findByName(String departmentName);

    @Override
    List<DepartmentEntity> findAll();

    List<DepartmentEntity> findAll(Iterable<Integer> departmentIds);

    @Override
    List<DepartmentEntity> findAll(Sort sort);

    @Override
    Page<DepartmentEntity> findAll(Pageable pageable);

    /**
     * Derived query that returns every department sorted by name, ascending.
     */
    List<DepartmentEntity> findAllByOrderByNameAsc();

    /**
     * Puts only under the current name, so a cached entry under an earlier name remains until
     * evictCacheItem is called with that name or the cache is cleared.
     */
    @Caching(put = {
            @CachePut(key = DEPARTMENT_ID_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = DEPARTMENT_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                    ".cacheKeyEncode(#a0.name)")
    })
    <S extends DepartmentEntity> S save(S department);

    @Override
    @CacheEvict(allEntries = true)
    <S extends DepartmentEntity> List<S> save(Iterable<S> departments);

    @Caching(put = {
            @CachePut(key = DEPARTMENT_ID_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = DEPARTMENT_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                    ".cacheKeyEncode(#a0.name)")
    })
    <S extends DepartmentEntity> S saveAndFlush(S department);

    /**
     * Both keys are built from the entity passed in, so a copy with a changed name misses the old
     * name entry.
     */
    @Caching(evict = {
        @CacheEvict(key = DEPARTMENT_ID_CACHE_PREFIX + "+#a0.id"),
        @CacheEvict(key = DEPARTMENT_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                ".cacheKeyEncode(#a0.name)")
    })
    void delete(DepartmentEntity department);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends DepartmentEntity> departments);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<DepartmentEntity> departments);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();
}
