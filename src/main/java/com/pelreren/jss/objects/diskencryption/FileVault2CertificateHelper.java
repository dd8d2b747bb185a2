/*
 * Looks up a stored FileVault 2 certificate by its numeric key. The repository fetches the entity,
 * and the injected transformer turns it into the FileVault2Certificate object that callers such as
 * the download servlet write out.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.dal.entity.FileVault2CertificateEntity;
import com.pelreren.jss.dal.repository.FileVault2CertificateRepository;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileVault2CertificateHelper {

    @Autowired
    FileVault2CertificateEntityToFileVault2CertificateTransformer fileVault2CertificateEntityToFileVault2CertificateTransformer;

    @Autowired
    FileVault2CertificateRepository fileVault2CertificateRepository;

    protected static final Logger jamfLog = Logger.getLogger(FileVault2CertificateHelper.class);

    public FileVault2Certificate getCertificateByID(int certificateID) {
        // Lookup and conversion happen in one expression, so the caller gets whatever the entity
        // transformer produces from the repository's answer.
        return fileVault2CertificateEntityToFileVault2CertificateTransformer.apply(fileVault2CertificateRepository.findOne(certificateID));
    }

}
