/*
 * Caches disk encryption entities in the shared JSSCache cache under an id key and a name key
 * built with CacheUtils.cacheKeyEncode. findOne and findByName fill those keys, single save and
 * saveAndFlush put the returned entity under both, and delete by entity evicts both. Delete by id,
 * bulk saves and bulk deletes clear all of JSSCache. findFrequencyDistributionMetrics counts
 * entities per key type, and evictCacheItem, carried out by DiskEncryptionRepositoryImpl, evicts
 * one entity's keys without a database call.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DiskEncryptionEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface DiskEncryptionRepository extends JpaRepository<DiskEncryptionEntity, Integer>, CacheEvictable {
    /**
     * SpEL string literals; findOne(2) caches under "DiskEncryptionID-2".
     */
    String DISK_ENCRYPTION_ID_CACHE_PREFIX = "'DiskEncryptionID-'";
    String DISK_ENCRYPTION_NAME_CACHE_PREFIX = "'DiskEncryptionName-'";

    @Cacheable(key = DISK_ENCRYPTION_ID_CACHE_PREFIX + "+#a0")
    DiskEncryptionEntity findOne(Integer diskEncryptionId);

    /**
     * The name key is the prefix plus what the static cacheKeyEncode returns for the given name.
     */
    @Cacheable(key = DISK_ENCRYPTION_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils).cacheKeyEncode(#a0)")
    DiskEncryptionEntity findByName(String diskEncryptionName);

    /**
     * Puts only under the current name; an entry under an earlier name remains until
     * evictCacheItem is called with that name or the cache is cleared.
     */
    @Caching(put = {
            @CachePut(key = DISK_ENCRYPTION_ID_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = DISK_ENCRYPTION_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                    ".cacheKeyEncode(#a0.name)")
    })
    <S extends DiskEncryptionEntity> S save(S disks);

    @Override
    @CacheEvict(allEntries = true)
    <S extends DiskEncryptionEntity> List<S> save(Iterable<S> diskEncryptions);

    @Caching(put = {
            @CachePut(key = DISK_ENCRYPTION_ID_CACHE_PREFIX + "+#a0.id"),
            @CachePut(key = DISK_ENCRYPTION_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                    ".cacheKeyEncode(#a0.name)")
    })
    <S extends DiskEncryptionEntity> S saveAndFlush(S diskEncryption);

    @Caching(evict = {
        @CacheEvict(key = DISK_ENCRYPTION_ID_CACHE_PREFIX + "+#a0.id"),
        @CacheEvict(key = DISK_ENCRYPTION_NAME_CACHE_PREFIX + "+T(com.pelreren.jss.dal.cache.CacheUtils)" +
                ".cacheKeyEncode(#a0.name)")
    })
    void delete(DiskEncryptionEntity diskEncryption);

    /**
     * Only the id is given here, so the name key can't be built; this clears all of JSSCache
     * instead of the one entity's entries.
     */
    @Override
    @CacheEvict(allEntries = true)
    void delete(Integer diskEncryptionId);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends DiskEncryptionEntity> diskEncryptions);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<DiskEncryptionEntity> diskEncryptions);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Each row is [keyType, count], with the count as a Long, one row per distinct key type.
     */
    @Query("SELECT d.keyType, COUNT(d) FROM DiskEncryptionEntity d GROUP BY d.keyType")
    List<Object[]> findFrequencyDistributionMetrics();
}
