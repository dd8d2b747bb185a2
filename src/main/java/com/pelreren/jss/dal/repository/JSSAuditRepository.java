/*
 * Reads audit records for a child object, either by type and id with the newest first or by type
 * and acting user, and offers the shared batch save.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.JSSAuditEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface JSSAuditRepository extends JpaRepository<JSSAuditEntity, Integer>, BatchRepository<JSSAuditEntity> {

    /**
     * Sorted on the when field descending, so the latest change comes first.
     */
    List<JSSAuditEntity> findByChildObjectTypeIdAndChildObjectIdOrderByWhenDesc(int childObjectTypeId, int childObjectId);

    List<JSSAuditEntity> findByChildObjectTypeIdAndWho(int childObjectTypeId, String who);
}
