package com.pelreren.jss.objects.attachment;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.FileAttachmentEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class FileAttachmentToFileAttachmentEntityTransformer implements Function<FileAttachment, FileAttachmentEntity>
{
    @Nullable
    @Override
    public FileAttachmentEntity apply(FileAttachment attachment)
    {
        // A null attachment maps to null, as @Nullable declares.
        if (attachment == null)
        {
            return null;
        }

        // Only ID, name, contents and type go into the entity; the attached-object lists and error
        // are not carried over.
        int id = attachment.getID();
        // An object that only names a stored file (for a delete) carries no contents.
        byte[] contents = attachment.getContents() == null ? new byte[0] : attachment.getContents();
        // -1 marks an unsaved file; a null id makes the repository insert a row.
        return new FileAttachmentEntity(id == -1 ? null : id, attachment.getName(), contents, attachment.getFileType());
    }
}
