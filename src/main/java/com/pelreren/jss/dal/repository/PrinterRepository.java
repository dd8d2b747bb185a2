/*
 * Stores printers through Spring Data JPA and the shared batch save, caching single rows in the
 * shared "JSSCache" region under "Printer-" plus the id. Reads by id are served from the cache,
 * and single saves and deletes refresh or evict one key. Every multi-row write clears the whole
 * region, including other repositories' entries.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.PrinterEntity;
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
public interface PrinterRepository extends JpaRepository<PrinterEntity, Integer>, BatchRepository<PrinterEntity> {
    String PRINTER_CACHE_PREFIX = "'Printer-'";

    /**
     * With id 4 the key is "Printer-4": the first call queries and stores the result, and later
     * calls with 4 return the stored entity.
     */
    @Cacheable(key = PRINTER_CACHE_PREFIX + "+#a0")
    PrinterEntity findOne(Integer id);

    PrinterEntity findByName(String name);

    @Override
    List<PrinterEntity> findAll();

    List<PrinterEntity> findAll(Iterable<Integer> ids);

    @Override
    List<PrinterEntity> findAll(Sort sort);

    @Override
    Page<PrinterEntity> findAll(Pageable pageable);

    @CachePut(key = PRINTER_CACHE_PREFIX + "+#a0.id")
    <S extends PrinterEntity> S save(S printer);

    @CacheEvict(allEntries = true)
    @Override
    <S extends PrinterEntity> List<S> save(Iterable<S> printers);

    @CachePut(key = PRINTER_CACHE_PREFIX + "+#a0.id")
    <S extends PrinterEntity> S saveAndFlush(S printer);

    @CacheEvict(key = PRINTER_CACHE_PREFIX + "+#a0")
    void delete(Integer id);

    /**
     * Uses the entity's id, so it evicts the same entry as delete(Integer) with that id.
     */
    @CacheEvict(key = PRINTER_CACHE_PREFIX + "+#a0.id")
    void delete(PrinterEntity printer);

    @CacheEvict(allEntries = true)
    @Override
    void delete(Iterable<? extends PrinterEntity> printerEntities);

    @CacheEvict(allEntries = true)
    void deleteAll();

    @CacheEvict(allEntries = true)
    void deleteInBatch(Iterable<PrinterEntity> iterable);

    @CacheEvict(allEntries = true)
    void deleteAllInBatch();

    /**
     * The batch path writes many rows without a per-id put, so the region is cleared to keep stale
     * printers from being served.
     */
    @CacheEvict(allEntries = true)
    @Override
    Collection<PrinterEntity> batchSave(Collection<PrinterEntity> entities);
}
