/*
 * Joins the standard JPA methods for attachment assignments with BatchRepository's batch methods,
 * which Spring Data backs with the matching Impl class.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.AttachmentAssignmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AttachmentAssignmentRepository extends JpaRepository<AttachmentAssignmentEntity, Integer>, BatchRepository<AttachmentAssignmentEntity> {
}
