/*
 * Stores a computer with two encrypted FileVault keys and an RSA device key under its UDID, then
 * posts a filevaultinformationrequest whose deviceId is the computer's row id. The signed post
 * must answer the first key, while an unsigned post and one signed by another device's key must
 * get 401.
 */
package com.pelreren.jss.client.communication;

import static com.pelreren.jss.client.communication.ClientITSupport.insert;
import static com.pelreren.jss.client.communication.ClientITSupport.post;
import static com.pelreren.jss.client.communication.ClientITSupport.request;
import static com.pelreren.jss.client.communication.ClientITSupport.storeKey;
import static com.pelreren.jss.client.communication.ClientITSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.utils.PasswordService;

import java.security.KeyPair;

import org.junit.Test;

/**
 * A computer's signed FileVault information request answers its first stored individual key;
 * one that is unsigned, or signed with another device's key, is refused.
 */
public class FileVaultInformationIT
{
    @Test
    public void answersTheFirstStoredKey() throws Exception
    {
        String udid = unique("mac");
        // The generated id becomes the request's deviceId, while the UDID is used as the signature
        // key id.
        int computer = insert("INSERT INTO computers_denormalized (computer_name, udid) VALUES (?,?)", udid, udid);
        for (String key : new String[] {"FIRST-KEY", "SECOND-KEY"})
        {
            // Keys are stored encrypted with PasswordService; FIRST-KEY is inserted first and the
            // answer must carry it rather than SECOND-KEY.
            insert("INSERT INTO file_vault_2_computer_key (computer_id, individual_key_encrypted, file_vault_2_id, file_vault_2_certificate_id, individual_key_verified) VALUES (?,?,0,0,0)", computer, PasswordService.encrypt(key));
        }
        KeyPair key = storeKey(udid);
        String xml = request("Computer", computer, "filevaultinformationrequest", "");

        ClientITSupport.Answer answer = post(xml, key, udid, null, null);
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.contains("<fileVaultInformation><fileVaultKey>FIRST-KEY</fileVaultKey></fileVaultInformation>"));
        // The same XML without any signature headers is refused.
        assertEquals(401, post(xml, null, null, null, null).status);
        String otherDevice = unique("mac");
        // A valid signature from a key stored under a different UDID is also refused, so the key
        // id has to belong to the device the request names.
        assertEquals(401, post(xml, storeKey(otherDevice), otherDevice, null, null).status);
    }
}
