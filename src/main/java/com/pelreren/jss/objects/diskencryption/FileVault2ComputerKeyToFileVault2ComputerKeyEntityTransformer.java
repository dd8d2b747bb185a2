/*
 * Builds FileVault2ComputerKeyEntity objects from FileVault2ComputerKey for saving, and
 * FileVault2ComputerKeyHelper.save calls it on each create, update and delete. Each call makes a
 * new entity, mapping the unsaved id -1 to null and storing the status enum as its numeric id.
 */
package com.pelreren.jss.objects.diskencryption;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.FileVault2ComputerKeyEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class FileVault2ComputerKeyToFileVault2ComputerKeyEntityTransformer implements Function<FileVault2ComputerKey, FileVault2ComputerKeyEntity> {

    @Nullable
    public List<FileVault2ComputerKeyEntity> apply(Collection<FileVault2ComputerKey> dtFileVault2ComputerKeys) {
        // Same lazy-view-then-copy pattern as the reverse transformer: each element passes once
        // through the single apply, and null entries give null entities.
        return new ArrayList<>(Collections2.transform(dtFileVault2ComputerKeys, this));
    }

    @Nullable
    @Override
    public FileVault2ComputerKeyEntity apply(FileVault2ComputerKey dtFileVault2ComputerKey) {
        // A null key yields null instead of an empty entity.
        if (dtFileVault2ComputerKey == null) {
            return null;
        }

        FileVault2ComputerKeyEntity hibFileVault2ComputerKey = new FileVault2ComputerKeyEntity();

        Integer id = dtFileVault2ComputerKey.getID();
        // -1 becomes null so the entity carries no key; any other id, such as 5, is kept.
        hibFileVault2ComputerKey.setId(id == -1 ? null : id);
        hibFileVault2ComputerKey.setFileVault2Id(dtFileVault2ComputerKey.getFileVault2Id());
        hibFileVault2ComputerKey.setComputerId(dtFileVault2ComputerKey.getComputerId());
        hibFileVault2ComputerKey.setFileVault2CertificateId(dtFileVault2ComputerKey.getFileVault2CertificateId());
        hibFileVault2ComputerKey.setIndividualKeyEncrypted(dtFileVault2ComputerKey.getIndividualKey());
        hibFileVault2ComputerKey.setDisk(dtFileVault2ComputerKey.getDisk());
        // getStatus() must not be null here, which the no-argument constructor ensures by setting
        // UNKNOWN.
        hibFileVault2ComputerKey.setStatus(dtFileVault2ComputerKey.getStatus().getId());
        hibFileVault2ComputerKey.setInstitutionalKeyPresent(dtFileVault2ComputerKey.isInstitutionalKeyPresent());
        hibFileVault2ComputerKey.setKeyDeleted(dtFileVault2ComputerKey.isKeyDeleted());

        return hibFileVault2ComputerKey;
    }
}
