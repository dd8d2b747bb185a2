/*
 * Converts a DiskEncryption into a new DiskEncryptionEntity for persistence, copying id, name, key
 * type, flags and the certificate. The certificate goes through the injected certificate
 * transformer. An id of -1 is written as null so the repository treats the entity as new, and a
 * null input returns null.
 */
package com.pelreren.jss.objects.diskencryption;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.DiskEncryptionEntity;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskEncryptionToDiskEncryptionEntityTransformer implements Function<DiskEncryption, DiskEncryptionEntity>
{
	@Autowired
	private FileVault2CertificateToFileVault2CertificateEntityTransformer innerCRUDObjectToEntityTransformer;

	@Nullable
	@Override
	public DiskEncryptionEntity apply(DiskEncryption diskEncryption)
	{
		if (diskEncryption == null)
		{
			return null;
		}

		DiskEncryptionEntity diskEncryptionEntity = new DiskEncryptionEntity();
		Integer id  = diskEncryption.getID();
		// For example, a model with id -1 becomes an entity with id null, and id 7 stays 7.
		diskEncryptionEntity.setId(id == -1 ? null : id);
		diskEncryptionEntity.setFileVault2CertificateEntity(innerCRUDObjectToEntityTransformer.apply(diskEncryption.getFv2Certificate()));
		diskEncryptionEntity.setManagementAccountEnabled(diskEncryption.isManagementAccountEnabled());
		diskEncryptionEntity.setDefer(diskEncryption.isDefer());
		diskEncryptionEntity.setKeyType(diskEncryption.getKeyType());
		diskEncryptionEntity.setName(diskEncryption.getName());

		return diskEncryptionEntity;
	}
}
