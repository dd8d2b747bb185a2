package com.pelreren.jss.objects;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Encrypts stored passwords with AES-GCM under a key made once per installation and kept in
 * encryption_key. A stored value is Base64 of the 12-byte IV followed by the ciphertext.
 */
@Component
public class PasswordHelper
{
    private static final Logger jamfLog = Logger.getLogger(PasswordHelper.class);
    private static final int IV_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    private synchronized SecretKeySpec getKey()
    {
        if (key == null)
        {
            RsFunction<String> reader = new RsFunction<String>()
            {
                @Override
                public String apply(ResultSet rs) throws SQLException
                {
                    return rs != null && rs.next() ? rs.getString("key_value") : null;
                }
            };
            String stored = DataSource.runSelect("SELECT key_value FROM encryption_key", jamfLog, reader);
            if (stored == null)
            {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                DataSource.runQuery("INSERT INTO encryption_key (key_value) VALUES (?)", jamfLog, Base64.encodeBase64String(bytes));
                // Read back, so that of two nodes starting at once both use the stored key.
                stored = DataSource.runSelect("SELECT key_value FROM encryption_key", jamfLog, reader);
            }
            if (stored == null)
            {
                throw new IllegalStateException("No encryption key could be stored");
            }
            key = new SecretKeySpec(Base64.decodeBase64(stored), "AES");
        }
        return key;
    }

    /** Null stays null. */
    public String encryptPassword(String password)
    {
        if (password == null)
        {
            return null;
        }
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeBase64String(out);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to encrypt password", e);
        }
    }

    /** Null stays null; a value that does not decrypt under this installation's key gives null. */
    public String decryptPassword(String encrypted)
    {
        if (encrypted == null)
        {
            return null;
        }
        byte[] in = Base64.decodeBase64(encrypted);
        if (in.length <= IV_LENGTH)
        {
            jamfLog.warn("Stored password is not in encrypted form");
            return null;
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            jamfLog.warn("Unable to decrypt stored password", e);
            return null;
        }
    }
}
