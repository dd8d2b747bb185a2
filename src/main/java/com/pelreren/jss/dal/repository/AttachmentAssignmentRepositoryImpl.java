/*
 * Batch repository fragment for attachment assignments that decides whether an entity is new
 * through the entity's own isNew method.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.AttachmentAssignmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class AttachmentAssignmentRepositoryImpl extends BatchRepositoryImpl<AttachmentAssignmentEntity> {

    @Override
    protected boolean isNew(AttachmentAssignmentEntity attachmentAssignmentEntity) {
        return attachmentAssignmentEntity.isNew();
    }
}
