/*
 * Builds a FileAttachment from a stored attachment entity by copying its id, file name, contents
 * and type; a null entity gives null. The new object's attachment lists stay empty and its error
 * is left unset.
 */
package com.pelreren.jss.objects.attachment;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.FileAttachmentEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class FileAttachmentEntityToFileAttachmentTransformer implements Function<FileAttachmentEntity, FileAttachment>
{
    @Nullable
    @Override
    public FileAttachment apply(FileAttachmentEntity entity)
    {
        if (entity == null)
        {
            return null;
        }

        FileAttachment attachment = new FileAttachment();
        attachment.setID(entity.getId());
        attachment.setName(entity.getFilename());
        attachment.setContents(entity.getContents());
        attachment.setFileType(entity.getFileType());
        return attachment;
    }
}
