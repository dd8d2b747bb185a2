/*
 * Gives Spring Data JPA access to server URL records, cached in the shared "JSSCache" region under
 * "JSSServerURL-" plus the id. Single-row calls read, refresh or evict that one key, and bulk
 * saves and deletes clear the region.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JSSServerURLEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface JSSServerURLRepository extends JpaRepository<JSSServerURLEntity, Integer> {
    String JSS_SERVER_URL_PREFIX = "'JSSServerURL-'";

    /**
     * A miss queries by id and stores the result under the prefixed key.
     */
    @Cacheable(key = JSS_SERVER_URL_PREFIX + "+#a0")
    JSSServerURLEntity findOne(Integer id);

    @CacheEvict(allEntries = true)
    @Override
    <S extends JSSServerURLEntity> List<S> save(Iterable<S> iterable);

    @CachePut(key = JSS_SERVER_URL_PREFIX + "+#a0.id")
    <S extends JSSServerURLEntity> S saveAndFlush(S jssServerURL);

    @CachePut(key = JSS_SERVER_URL_PREFIX + "+#a0.id")
    <S extends JSSServerURLEntity> S save(S jssServerURL);

    @CacheEvict(key = JSS_SERVER_URL_PREFIX + "+#a0")
    void delete(Integer id);

    @CacheEvict(key = JSS_SERVER_URL_PREFIX + "+#a0.id")
    void delete(JSSServerURLEntity jssServerURLEntity);

    /**
     * Clears the whole shared region, not just this type's keys, since every row is removed.
     */
    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    @Override
    void delete(Iterable<? extends JSSServerURLEntity> jssServerURLs);

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<JSSServerURLEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Uncached; Top1 limits the query to one row and returns null when the id has no row.
     */
    JSSServerURLEntity findTop1ById(Integer id);
}
