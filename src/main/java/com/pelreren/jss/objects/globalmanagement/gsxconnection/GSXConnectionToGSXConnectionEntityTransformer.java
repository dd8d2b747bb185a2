/*
 * Builds a GSXConnectionEntity from a GSXConnection for storage, encrypting the password through
 * PasswordHelper so that only its encrypted form is kept.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.GSXConnectionEntity;
import com.pelreren.jss.objects.PasswordHelper;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GSXConnectionToGSXConnectionEntityTransformer implements Function<GSXConnection, GSXConnectionEntity> {
    @Autowired
    private PasswordHelper passwordHelper;

    @Nullable
    @Override
    public GSXConnectionEntity apply(GSXConnection input) {
        if(input == null){
            return null;
        }

        GSXConnectionEntity entity = new GSXConnectionEntity();

        entity.setEnabled(input.isEnableGSX());
        entity.setUsername(input.getUserName());
        entity.setShipToNo(input.getShipToNo());
        // The plain password field is always blanked. The secret lives only in the encrypted
        // field, which the reading transformer decrypts.
        entity.setPassword("");
        entity.setEncryptedPassword(passwordHelper.encryptPassword(input.getPassword()));
        entity.setAccountNumber(input.getServiceAccountNo());
        entity.setLanguage(input.getLanguageCode());
        entity.setTimeZone(input.getTimeZone());
        entity.setRegion(input.getRegion());
        entity.setUri(input.getUri());
        // Stores the enum constant name, the exact form GSXAuthType.valueOf parses back. The auth
        // type must be set, since name() is called on it directly.
        entity.setAuthType(input.getAuthType().name());
        return entity;
    }
}
