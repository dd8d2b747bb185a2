/*
 * Repository for file attachments with the shared batch save and a usage tally, without caching.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.FileAttachmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface FileAttachmentRepository extends JpaRepository<FileAttachmentEntity, Integer>, BatchRepository<FileAttachmentEntity> {
    /**
     * Counts AttachmentAssignmentEntity rows, not attachments, per objectType; each element is
     * {objectType, count}.
     */
    @Query("SELECT a.objectType, COUNT(a) FROM AttachmentAssignmentEntity a GROUP BY a.objectType")
    List<Object[]> findFrequencyDistributionMetrics();
}
