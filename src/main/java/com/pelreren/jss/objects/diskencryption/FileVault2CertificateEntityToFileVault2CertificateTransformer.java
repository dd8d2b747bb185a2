/*
 * Builds a FileVault2Certificate from its stored entity. It copies the content bytes and content
 * type and decrypts the keystore password with the injected PasswordHelper, and a null entity
 * returns null.
 */
package com.pelreren.jss.objects.diskencryption;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.FileVault2CertificateEntity;
import com.pelreren.jss.objects.PasswordHelper;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileVault2CertificateEntityToFileVault2CertificateTransformer implements Function<FileVault2CertificateEntity, FileVault2Certificate>
{
	@Autowired
	PasswordHelper passwordHelper;
	
	@Nullable
	@Override
	public FileVault2Certificate apply(FileVault2CertificateEntity fileVault2CertificateEntity)
	{
		if (fileVault2CertificateEntity == null)
		{
			return null;
		}

		FileVault2Certificate certificate = new FileVault2Certificate();
		Integer id = fileVault2CertificateEntity.getId();
		// A null entity id leaves the default -1, marking the certificate as unsaved.
		if (id != null)
		{
			certificate.setID(id);
		}
		// setContents clones its argument, so the entity's contents must not be null here.
		certificate.setContents(fileVault2CertificateEntity.getContents());
		certificate.setKeystorePassword(passwordHelper.decryptPassword(fileVault2CertificateEntity.getKeystorePasswordEncrypted()));
		certificate.setContentType(fileVault2CertificateEntity.getContentType());

		return certificate;
	}
}
