/*
 * Stores iBeacon regions through Spring Data JPA and the shared batch save, caching single rows in
 * the shared "JSSCache" region under "IBeacon-" plus the id. Single reads, saves and deletes use
 * that one key. Name lookups and list reads go to the database, while bulk saves and deletes clear
 * the whole region.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.IBeaconEntity;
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
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface IBeaconRepository extends JpaRepository<IBeaconEntity, Integer>, BatchRepository<IBeaconEntity> {
    /**
     * A SpEL literal with its quotes kept; joined to an id such as 12 it gives the key
     * "IBeacon-12".
     */
    String IBEACON_PREFIX = "'IBeacon-'";

    @Cacheable(key = IBEACON_PREFIX + "+#a0")
    IBeaconEntity findOne(Integer id);

    IBeaconEntity findByName(String name);

    @Override
    List<IBeaconEntity> findAll();

    List<IBeaconEntity> findAll(Iterable<Integer> ids);

    @Override
    List<IBeaconEntity> findAll(Sort sort);

    @Override
    Page<IBeaconEntity> findAll(Pageable pageable);

    @CachePut(key = IBEACON_PREFIX + "+#a0.id")
    <S extends IBeaconEntity> S save(S iBeacon);

    @CacheEvict(allEntries = true)
    @Override
    <S extends IBeaconEntity> List<S> save(Iterable<S> iterable);

    /**
     * If the flush throws, no cache entry is written, because the put happens only after a normal
     * return.
     */
    @CachePut(key = IBEACON_PREFIX + "+#a0.id")
    <S extends IBeaconEntity> S saveAndFlush(S iBeacon);

    @CacheEvict(key = IBEACON_PREFIX + "+#a0")
    void delete(Integer id);

    /**
     * Keys on the entity's id, so it evicts the same entry delete(Integer) would for that id.
     */
    @CacheEvict(key = IBEACON_PREFIX + "+#a0.id")
    void delete(IBeaconEntity iBeaconEntity);

    @CacheEvict(allEntries = true)
    @Override
    void delete(Iterable<? extends IBeaconEntity> iBeaconEntity);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<IBeaconEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Batch saves bypass the per-id cache puts, so the whole shared cache is cleared instead.
     */
    @CacheEvict(allEntries = true)
    @Override
    Collection<IBeaconEntity> batchSave(Collection<IBeaconEntity> entities);


}
