/*
 * Layers Spring caching in the shared JSSCache cache over the JPA and batch operations for BYO
 * profile configurations. Single-entity reads, saves and deletes use the prefix plus the id, so
 * findOne(7) is stored under "BYOProfileConfiguration-7", and save or saveAndFlush replace that
 * entry with the returned entity. Every bulk save or delete, including batchSave, clears all of
 * JSSCache, not just the configuration keys. The findAll variants have no cache annotation here,
 * so they bypass the cache.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BYOProfileConfigurationEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.Collection;
import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;

@CacheConfig(cacheNames = "JSSCache")
public interface BYOProfileConfigurationRepository extends JpaRepository<BYOProfileConfigurationEntity, Integer>, BatchRepository<BYOProfileConfigurationEntity> {

    /**
     * The single quotes make this a SpEL string literal that the key expressions join with an
     * argument; without them SpEL would parse it as a name.
     */
    String BYO_PROFILE_CONFIGURATION_CACHE_PREFIX = "'BYOProfileConfiguration-'";

    @Cacheable(key = BYO_PROFILE_CONFIGURATION_CACHE_PREFIX+"+#a0")
    BYOProfileConfigurationEntity findOne(Integer byoProfileConfigurationID);

    @Override
    List<BYOProfileConfigurationEntity> findAll();

    List<BYOProfileConfigurationEntity> findAll(Iterable<Integer> iterable);

    @Override
    Page<BYOProfileConfigurationEntity> findAll(Pageable pageable);

    @Override
    List<BYOProfileConfigurationEntity> findAll(Sort sort);

    /**
     * The key comes from the argument's id, while the value stored is the entity the method
     * returns.
     */
    @CachePut(key = BYO_PROFILE_CONFIGURATION_CACHE_PREFIX+"+#a0.id")
    <S extends BYOProfileConfigurationEntity> S save(S s);

    @Override
    @CacheEvict(allEntries = true)
    <S extends BYOProfileConfigurationEntity> List<S> save(Iterable<S> iterable);

    @CachePut(key = BYO_PROFILE_CONFIGURATION_CACHE_PREFIX+"+#a0.id")
    <S extends BYOProfileConfigurationEntity> S saveAndFlush(S s);

    /**
     * Evicts by the raw id argument, which gives the same key findOne uses for that id.
     */
    @CacheEvict(key = BYO_PROFILE_CONFIGURATION_CACHE_PREFIX+"+#a0")
    void delete(Integer integer);

    @CacheEvict(key = BYO_PROFILE_CONFIGURATION_CACHE_PREFIX+"+#a0.id")
    void delete(BYOProfileConfigurationEntity byoProfileConfigurationEntity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends BYOProfileConfigurationEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<BYOProfileConfigurationEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    Collection<BYOProfileConfigurationEntity> batchSave(Collection<BYOProfileConfigurationEntity> entities);
}
