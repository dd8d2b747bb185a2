/*
 * Turns a stored GSX connection entity into a GSXConnection, copying each setting and decrypting
 * the stored password through PasswordHelper. The reverse transformer must pair the fields the
 * same way and store the auth type by enum name for this to match.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.GSXConnectionEntity;
import com.pelreren.jss.objects.PasswordHelper;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GSXConnectionEntityToGSXConnectionTransformer implements Function<GSXConnectionEntity, GSXConnection> {
    @Autowired
    private PasswordHelper passwordHelper;

    @Nullable
    @Override
    public GSXConnection apply(GSXConnectionEntity gsxConnectionEntity) {
        // A null entity yields null rather than an empty connection, so callers must check the
        // result.
        if(gsxConnectionEntity == null){
            return null;
        }
        GSXConnection gsxConnection = new GSXConnection();
        gsxConnection.setEnableGSX(gsxConnectionEntity.getEnabled());
        gsxConnection.setTimeZone(gsxConnectionEntity.getTimeZone());
        gsxConnection.setShipToNo(gsxConnectionEntity.getShipToNo());
        gsxConnection.setUri(gsxConnectionEntity.getUri());
        gsxConnection.setRegion(gsxConnectionEntity.getRegion());
        gsxConnection.setLanguageCode(gsxConnectionEntity.getLanguage());
        gsxConnection.setUserName(gsxConnectionEntity.getUsername());
        gsxConnection.setPassword(passwordHelper.decryptPassword(gsxConnectionEntity.getEncryptedPassword()));
        gsxConnection.setServiceAccountNo(gsxConnectionEntity.getAccountNumber());
        // Enum valueOf needs the exact stored constant name: any other string throws
        // IllegalArgumentException, and a null one throws NullPointerException.
        gsxConnection.setAuthType(GSXAuthType.valueOf(gsxConnectionEntity.getAuthType()));
        return gsxConnection;
    }
}
