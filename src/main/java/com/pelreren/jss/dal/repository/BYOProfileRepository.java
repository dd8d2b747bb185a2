/*
 * Caches BYO profiles in the shared JSSCache cache on top of JPA and batch repository methods.
 * findOne, save, saveAndFlush and the single deletes all use the prefix plus the id, so findOne(4)
 * reads and writes "BYOProfile-4". Bulk saves and deletes, batchSave among them, clear the whole
 * cache, which also drops entries that other repositories put in JSSCache. The findAll overloads
 * carry no cache annotation.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.BYOProfileEntity;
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
public interface BYOProfileRepository extends JpaRepository<BYOProfileEntity, Integer>, BatchRepository<BYOProfileEntity> {

    /**
     * Quoted so SpEL reads it as a string literal that it can join with "+#a0" or "+#a0.id".
     */
    String BYO_PROFILE_CACHE_PREFIX = "'BYOProfile-'";

    @Cacheable(key = BYO_PROFILE_CACHE_PREFIX+"+#a0")
    BYOProfileEntity findOne(Integer byoProfileID);


    @Override
    List<BYOProfileEntity> findAll();

    List<BYOProfileEntity> findAll(Iterable<Integer> iterable);

    @Override
    Page<BYOProfileEntity> findAll(Pageable pageable);

    @Override
    List<BYOProfileEntity> findAll(Sort sort);

    /**
     * Stores the returned entity under the key built from the argument's id, replacing any cached
     * copy.
     */
    @CachePut(key = BYO_PROFILE_CACHE_PREFIX+"+#a0.id")
    <S extends BYOProfileEntity> S save(S s);

    @Override
    @CacheEvict(allEntries = true)
    <S extends BYOProfileEntity> List<S> save(Iterable<S> iterable);

    @CachePut(key = BYO_PROFILE_CACHE_PREFIX+"+#a0.id")
    <S extends BYOProfileEntity> S saveAndFlush(S s);

    @CacheEvict(key = BYO_PROFILE_CACHE_PREFIX+"+#a0")
    void delete(Integer integer);

    /**
     * Uses the entity's id, so it evicts the same entry as delete(Integer) with that id.
     */
    @CacheEvict(key = BYO_PROFILE_CACHE_PREFIX+"+#a0.id")
    void delete(BYOProfileEntity byoProfileEntity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends BYOProfileEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<BYOProfileEntity> iterable);

    @Override
    @CacheEvict(allEntries = true)
    Collection<BYOProfileEntity> batchSave(Collection<BYOProfileEntity> entities);
}
