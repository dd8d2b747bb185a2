/*
 * Gives Spring Data JPA access to GSX connection settings, cached in the shared "JSSCache" region
 * under keys like "GSXConnection-3". Reads by id are served from the cache, single saves overwrite
 * the entry, and single deletes evict it. Bulk saves and deletes clear the whole region.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.GSXConnectionEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface GSXConnectionRepository extends JpaRepository<GSXConnectionEntity, Integer> {
    String GSX_CONNECTION_PREFIX = "'GSXConnection-'";

    @Cacheable(key = GSX_CONNECTION_PREFIX + "+#a0")
    GSXConnectionEntity findOne(Integer id);

    @CacheEvict(allEntries = true)
    @Override
    <S extends GSXConnectionEntity> List<S> save(Iterable<S> iterable);

    /**
     * The returned entity replaces the entry keyed by the argument's id, so a later findOne with
     * that id skips the database.
     */
    @CachePut(key = GSX_CONNECTION_PREFIX + "+#a0.id")
    <S extends GSXConnectionEntity> S saveAndFlush(S gsxConnection);

    @CachePut(key = GSX_CONNECTION_PREFIX + "+#a0.id")
    <S extends GSXConnectionEntity> S save(S gsxConnection);

    @CacheEvict(key = GSX_CONNECTION_PREFIX + "+#a0")
    void delete(Integer integer);

    @CacheEvict(key = GSX_CONNECTION_PREFIX + "+#a0.id")
    void delete(GSXConnectionEntity gsxConnection);

    /**
     * An Iterable delete cannot name single keys, so every entry in the shared region is dropped.
     */
    @CacheEvict(allEntries = true)
    @Override
    void delete(Iterable<? extends GSXConnectionEntity> gsxConnections);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<GSXConnectionEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();
}
