/*
 * Turns FileVault2ComputerKeyEntity rows from the repository into FileVault2ComputerKey objects,
 * one at a time or as a list, for the helper's read path. It reverses the entity transformer's id
 * mapping and resolves the numeric status through Computer.FileVault2ValidStatus.
 */
package com.pelreren.jss.objects.diskencryption;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.FileVault2ComputerKeyEntity;
import com.pelreren.jss.objects.computer.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class FileVault2ComputerKeyEntityToFileVault2ComputerKeyTransformer implements Function<FileVault2ComputerKeyEntity, FileVault2ComputerKey> {

    @Nullable
    public List<FileVault2ComputerKey> apply(Collection<FileVault2ComputerKeyEntity> hibFileVault2ComputerKeys) {
        // Collections2.transform gives a lazy view. Copying it into an ArrayList runs the
        // single-entity apply once per element, and a null entry comes out as null.
        return new ArrayList<FileVault2ComputerKey>(Collections2.transform(hibFileVault2ComputerKeys, this));
    }

    @Nullable
    @Override
    public FileVault2ComputerKey apply(FileVault2ComputerKeyEntity hibFileVault2ComputerKey) {
        // A null entity, such as a lookup that found nothing, yields null.
        if (hibFileVault2ComputerKey == null) {
            return null;
        }

        FileVault2ComputerKey dtFileVault2ComputerKey = new FileVault2ComputerKey();

        Integer id = hibFileVault2ComputerKey.getId();
        // A null database id becomes -1, the unsaved marker; id 12 stays 12.
        dtFileVault2ComputerKey.setID(id == null ? -1 : id);
        dtFileVault2ComputerKey.setFileVault2Id(hibFileVault2ComputerKey.getFileVault2Id());
        dtFileVault2ComputerKey.setComputerId(hibFileVault2ComputerKey.getComputerId());
        dtFileVault2ComputerKey.setFileVault2CertificateId(hibFileVault2ComputerKey.getFileVault2CertificateId());
        dtFileVault2ComputerKey.setIndividualKey(hibFileVault2ComputerKey.getIndividualKeyEncrypted());
        dtFileVault2ComputerKey.setDisk(hibFileVault2ComputerKey.getDisk());
        // Status is stored as a numeric id and resolved back to the enum here.
        dtFileVault2ComputerKey.setStatus(Computer.FileVault2ValidStatus.findById(hibFileVault2ComputerKey.getStatus()));
        dtFileVault2ComputerKey.setInstitutionalKeyPresent(hibFileVault2ComputerKey.getInstitutionalKeyPresent());
        dtFileVault2ComputerKey.setKeyDeleted(hibFileVault2ComputerKey.getKeyDeleted());

        return dtFileVault2ComputerKey;
    }
}
