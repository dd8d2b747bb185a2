/*
 * Custom batch implementation bound to FileAttachmentRepository by Spring Data's Impl-suffix
 * convention.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.FileAttachmentEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class FileAttachmentRepositoryImpl extends BatchRepositoryImpl<FileAttachmentEntity> {
    /**
     * An entity counts as new only while its id is null.
     */
    @Override
    protected boolean isNew(FileAttachmentEntity attachmentEntity) {
        return attachmentEntity.getId() == null;
    }
}
