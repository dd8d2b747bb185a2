/*
 * Caches buildings in the shared JSSCache cache under two keys each: the id key, and the name key
 * built from CacheUtils.cacheKeyEncode of the name. findOne and findByName fill those keys on
 * lookup; single save and saveAndFlush put the returned entity under both, and single delete
 * evicts both. Bulk saves and deletes clear every entry in JSSCache. evictCacheItem, carried out
 * by BuildingRepositoryImpl, evicts both keys for a given building without touching the database.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BuildingEntity;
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
public interface BuildingRepository extends JpaRepository<BuildingEntity, Integer>, BatchRepository<BuildingEntity>, CacheEvictable {
    /**
     * Both prefixes are SpEL string literals, so findOne(3) caches under "BuildingID-3".
     */
    String BUILDING_ID_CACHE_PREFIX = "'BuildingID-'";
    String BUILDING_NAME_CACHE_PREFIX = "'BuildingName-'";

    @Cacheable(key = BUILDING_ID_CACHE_PREFIX + "+#a0")
    BuildingEntity findOne(Integer buildingId);

    @Override
    @SuppressWarnings("Duplicates")
    List<BuildingEntity> findAll();

    @SuppressWarnings("Duplicates")
    List<BuildingEntity> findAll(Iterable<Integer> buildingIds);

    /**
     * T(...) calls the static CacheUtils.cacheKeyEncode on the name, so the key is the prefix plus
     * that method's result, not the raw name.
     */
    @Cacheable(key = BUILDING_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
            ".cacheKeyEncode(#a0)")
    BuildingEntity findByName(String buildingName);

    @Override
    List<BuildingEntity> findAll(Sort sort);

    @Override
    Page<BuildingEntity> findAll(Pageable pageable);

    /**
     * Puts only under the current name; an entry cached under a building's earlier name stays
     * until evictCacheItem receives that name or the cache is cleared.
     */
    @Caching(put = {
            @CachePut(key = BUILDING_ID_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = BUILDING_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                    ".cacheKeyEncode(#a0.name)")
    })
    <S extends BuildingEntity> S save(S building);

    @Override
    @CacheEvict(allEntries = true)
    <S extends BuildingEntity> List<S> save(Iterable<S> buildings);

    @Caching(put = {
            @CachePut(key = BUILDING_ID_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = BUILDING_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                    ".cacheKeyEncode(#a0.name)")
    })
    <S extends BuildingEntity> S saveAndFlush(S building);

    /**
     * Both keys come from the entity passed in, so its id and name must match what was cached for
     * the eviction to hit.
     */
    @Caching(evict = {
            @CacheEvict(key = BUILDING_ID_CACHE_PREFIX + "+#a0.id"),
            @CacheEvict(key = BUILDING_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                    ".cacheKeyEncode(#a0.name)")
    })
    void delete(BuildingEntity buildingEntity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends BuildingEntity> buildings);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<BuildingEntity> buildings);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();
}
