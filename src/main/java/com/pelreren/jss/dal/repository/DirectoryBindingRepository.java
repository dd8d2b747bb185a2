/*
 * Generic repository for any DirectoryBindingEntity subtype that caches single bindings in
 * JSSCache under the prefix plus the id, for example "DirectoryBinding-9". findOne, save,
 * saveAndFlush and the single deletes keep that entry in step, and bulk saves and deletes clear
 * the whole shared cache. Name lookups and findAll are not cached, and one JPQL query counts
 * bindings per type.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DirectoryBindingEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface DirectoryBindingRepository<T extends DirectoryBindingEntity> extends JpaRepository<T, Integer> {
    /**
     * Quoted as a SpEL literal so the key expressions can append "+#a0" or "+#a0.id".
     */
    String DIRECTORY_BINDING_CACHE_PREFIX = "'DirectoryBinding-'";

    @Cacheable(key = DIRECTORY_BINDING_CACHE_PREFIX + "+#a0")
    T findOne(Integer id);

    /**
     * Single-result derived query; if more than one binding has the name, Spring Data raises an
     * incorrect-result-size error.
     */
    T findByName(String name);

    /**
     * Limits the result to the first matching row, so duplicate names return one binding, and with
     * no ordering given the choice among them is not fixed.
     */
    T findTop1ByName(String name);

    @Override
    List<T> findAll();

    List<T> findAll(Iterable<Integer> ids);

    @Override
    List<T> findAll(Sort sort);

    @Override
    Page<T> findAll(Pageable pageable);

    @CachePut(key = DIRECTORY_BINDING_CACHE_PREFIX + "+#a0.id")
    <S extends T> S save(S entity);

    @Override
    @CacheEvict(allEntries = true)
    <S extends T> List<S> save(Iterable<S> entities);

    @CachePut(key = DIRECTORY_BINDING_CACHE_PREFIX + "+#a0.id")
    <S extends T> S saveAndFlush(S entity);

    @CacheEvict(key = DIRECTORY_BINDING_CACHE_PREFIX + "+#a0")
    void delete(Integer id);

    @CacheEvict(key = DIRECTORY_BINDING_CACHE_PREFIX + "+#a0.id")
    void delete(T entity);

    @Override
    @CacheEvict(allEntries = true)
    void delete(Iterable<? extends T> entities);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<T> entities);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Returns one Object[] per type as [type, count], with the count as a Long; the query names
     * DirectoryBindingEntity, so the counts are not limited to T.
     */
    @Query("SELECT dbe.type, COUNT(dbe) FROM DirectoryBindingEntity dbe GROUP BY dbe.type")
    List<Object[]> findFrequencyDistributionMetrics();
}
