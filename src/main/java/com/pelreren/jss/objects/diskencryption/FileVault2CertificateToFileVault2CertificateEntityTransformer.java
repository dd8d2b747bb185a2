/*
 * Converts an in-memory FileVault2Certificate into a new persistence entity for saving. The
 * unsaved marker becomes a null key, and the keystore password is stored only after PasswordHelper
 * has encrypted it.
 */
package com.pelreren.jss.objects.diskencryption;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.FileVault2CertificateEntity;
import com.pelreren.jss.objects.PasswordHelper;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileVault2CertificateToFileVault2CertificateEntityTransformer implements Function<FileVault2Certificate, FileVault2CertificateEntity> {

    @Autowired
    PasswordHelper passwordHelper;

    @Nullable
    @Override
    public FileVault2CertificateEntity apply(FileVault2Certificate dtFileVault2Certificate) {
        // A null input yields null rather than an empty entity.
        if (dtFileVault2Certificate == null) {
            return null;
        }

        FileVault2CertificateEntity hibFileVault2Certificate = new FileVault2CertificateEntity();

        Integer id = dtFileVault2Certificate.getID();
        // -1 marks an object that has not been saved yet, so it becomes a null key and the entity
        // carries no id: ID -1 becomes null while ID 7 stays 7.
        hibFileVault2Certificate.setId(id == -1 ? null : id);
        hibFileVault2Certificate.setContents(dtFileVault2Certificate.getContents());
        // The entity holds only the encrypted form of the keystore password.
        hibFileVault2Certificate.setKeystorePasswordEncrypted(passwordHelper.encryptPassword(dtFileVault2Certificate.getKeystorePassword()));
        hibFileVault2Certificate.setContentType(dtFileVault2Certificate.getContentType());

        return hibFileVault2Certificate;
    }
}
