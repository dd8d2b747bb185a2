/*
 * Gives Spring Data JPA access to dock items plus the shared batch save, with caching in the
 * "JSSCache" region that other repositories also use. Reads by id go through the cache. Single
 * saves refresh the entry for that id, and single deletes evict it. Any call that touches many
 * rows clears the whole region.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.DockItemEntity;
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
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface DockItemRepository extends JpaRepository<DockItemEntity, Integer>, BatchRepository<DockItemEntity> {
    /**
     * A SpEL string literal, quotes included, joined to each key expression; with id 7 the key
     * becomes "DockItem-7", which keeps these entries apart from other prefixes in the same cache.
     */
    String DOCK_ITEM_CACHE_PREFIX = "'DockItem-'";

    /**
     * #a0 is the first argument, so a miss runs the query and stores the result under "DockItem-"
     * plus the id, and later calls with that id return the stored entity.
     */
    @Cacheable(key = DOCK_ITEM_CACHE_PREFIX + "+#a0")
    DockItemEntity findOne(Integer id);

    DockItemEntity findByName(String name);

    @Override
    List<DockItemEntity> findAll();

    List<DockItemEntity> findAll(Iterable<Integer> ids);

    @Override
    List<DockItemEntity> findAll(Sort sort);

    @Override
    Page<DockItemEntity> findAll(Pageable pageable);

    @CachePut(key = DOCK_ITEM_CACHE_PREFIX + "+#a0.id")
    <S extends DockItemEntity> S save(S dockItem);

    /**
     * One key cannot name every saved row, so the whole region is cleared, other repositories'
     * entries included.
     */
    @CacheEvict(allEntries = true)
    @Override
    <S extends DockItemEntity> List<S> save(Iterable<S> iterable);

    @CachePut(key = DOCK_ITEM_CACHE_PREFIX + "+#a0.id")
    <S extends DockItemEntity> S saveAndFlush(S dockItem);

    @CacheEvict(key = DOCK_ITEM_CACHE_PREFIX + "+#a0")
    void delete(Integer id);

    @CacheEvict(key = DOCK_ITEM_CACHE_PREFIX + "+#a0.id")
    void delete(DockItemEntity dockItemEntity);

    @CacheEvict(allEntries = true)
    @Override
    void delete(Iterable<? extends DockItemEntity> dockItems);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<DockItemEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * Batch saves bypass the per-id cache puts, so the whole shared cache is cleared instead.
     */
    @CacheEvict(allEntries = true)
    @Override
    Collection<DockItemEntity> batchSave(Collection<DockItemEntity> entities);

    /**
     * Each element is an Object[] of {type, count}, one per distinct type.
     */
    @Query("SELECT d.type, COUNT(d) FROM DockItemEntity d GROUP BY d.type")
    List<Object[]> findFrequencyDistributionMetrics();
}
