/*
 * Turns a DiskEncryptionEntity into a DiskEncryption as a Guava Function. It copies the name, the
 * key type and the management-account and defer flags, and hands the nested certificate entity to
 * the autowired FileVault2Certificate transformer; a null entity gives null.
 */
package com.pelreren.jss.objects.diskencryption;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.DiskEncryptionEntity;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskEncryptionEntityToDiskEncryptionTransformer implements Function<DiskEncryptionEntity, DiskEncryption>
{
    @Autowired
    private FileVault2CertificateEntityToFileVault2CertificateTransformer innerEntityToCRUDObjectTransformer;

    @Nullable
    @Override
    public DiskEncryption apply(DiskEncryptionEntity diskEncryptionEntity)
    {
        if (diskEncryptionEntity == null)
        {
            return null;
        }

        DiskEncryption diskEncryption = new DiskEncryption();
        Integer id = diskEncryptionEntity.getId();
        // A null entity id leaves the default -1, so an unsaved entity maps to a configuration
        // marked as not stored.
        if (id != null)
        {
            diskEncryption.setID(id);
        }
        diskEncryption.setName(diskEncryptionEntity.getName());
        diskEncryption.setKeyType(diskEncryptionEntity.getKeyType());
        diskEncryption.setManagementAccountEnabled(diskEncryptionEntity.isManagementAccountEnabled());
        diskEncryption.setDefer(diskEncryptionEntity.isDefer());
        diskEncryption.setFv2Certificate(innerEntityToCRUDObjectTransformer.apply(diskEncryptionEntity.getFileVault2CertificateEntity()));

        return diskEncryption;
    }
}
