package com.pelreren.jss.utils;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts secrets stored at rest (passwords, keys, bypass codes) with AES-256 in GCM mode. The
 * stored form is Base64 of a random 12 byte IV followed by the ciphertext and its tag, so a value
 * that was never encrypted, or was changed, fails to decrypt.
 * The key is made once per installation and kept in the database.
 */
public class PasswordService
{
    private static final Logger jamfLog = Logger.getLogger(PasswordService.class);

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Each value gets its own random 12 byte IV; GCM must never reuse an IV under the same key.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends this 16 byte tag to the ciphertext; decrypt checks it.
     */
    private static final int TAG_BITS = 128;
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Set once by getKey and read only there, under its lock.
     */
    private static SecretKey key;

    /**
     * @return the encrypted form of plainText; null stays null
     */
    public static String encrypt(String plainText)
    {
        if (plainText == null)
        {
            return null;
        }
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call makes the same text encrypt differently every time.
            SecurityUtils.getSecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(EncodingUtils.DEFAULT_CHARSET));
            // The layout is the IV, then ciphertext and tag. For example, an 8 byte password gives
            // 12 + 8 + 16 = 36 bytes, or 48 Base64 characters.
            byte[] out = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
            return Base64.getEncoder().encodeToString(out);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * @return the plain text of a value made by encrypt; null and "" (nothing stored) are returned
     *         as they are
     * @throws IllegalArgumentException when the value was not made by encrypt with this key
     */
    public static String decrypt(String encrypted)
    {
        // An empty string means nothing is stored. encrypt("") itself gives a non-empty value of
        // 28 bytes.
        if (encrypted == null || encrypted.isEmpty())
        {
            return encrypted;
        }
        byte[] data;
        try
        {
            data = Base64.getDecoder().decode(encrypted);
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Value is not encrypted");
        }
        // A value from encrypt is at least IV plus tag, 12 + 128 / 8 = 28 bytes.
        if (data.length < IV_LENGTH + TAG_BITS / 8)
        {
            throw new IllegalArgumentException("Value is not encrypted");
        }
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is taken from the first 12 bytes of the stored value.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, EncodingUtils.DEFAULT_CHARSET);
        }
        catch (AEADBadTagException e)
        {
            throw new IllegalArgumentException("Value is not encrypted with this key");
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to decrypt", e);
        }
    }

    /**
     * As decrypt, but gives null instead of failing when the value is not encrypted.
     */
    public static String tryDecrypt(String encrypted)
    {
        // null and "" come back as they are. IllegalStateException from a cipher fault still
        // propagates.
        try
        {
            return decrypt(encrypted);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * @return a random password of letters and digits; from 3 characters on it holds at least one
     *         upper-case letter, one lower-case letter and one digit
     */
    public static String generateMixedAlphanumericPassword(int length)
    {
        SecureRandom random = SecurityUtils.getSecureRandom();
        // Draws again until all three kinds appear. Below 3 characters that cannot be required, so
        // the first draw is returned, and length 0 gives "". length must not be negative.
        while (true)
        {
            StringBuilder sb = new StringBuilder(length);
            boolean upper = false;
            boolean lower = false;
            boolean digit = false;
            for (int i = 0; i < length; i++)
            {
                char c = ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length()));
                upper |= Character.isUpperCase(c);
                lower |= Character.isLowerCase(c);
                digit |= Character.isDigit(c);
                sb.append(c);
            }
            if (length < 3 || (upper && lower && digit))
            {
                return sb.toString();
            }
        }
    }

    /**
     * The installation's key, made once and kept in encryption_key, so that every node of the
     * server uses the same one.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException
    {
        if (key == null)
        {
            RsFunction<String> reader = new RsFunction<String>()
            {
                @Override
                public String apply(ResultSet rs) throws SQLException
                {
                    // Only the first row is read.
                    return rs != null && rs.next() ? rs.getString("key_value") : null;
                }
            };
            String stored = DataSource.runSelect("SELECT key_value FROM encryption_key", jamfLog, reader);
            if (stored == null)
            {
                // A 256 bit key is made only when the table holds none.
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, SecurityUtils.getSecureRandom());
                DataSource.runQuery("INSERT INTO encryption_key (key_value) VALUES (?)", jamfLog,
                        Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
                // Read back, so that of two nodes starting at once both use the stored key.
                stored = DataSource.runSelect("SELECT key_value FROM encryption_key", jamfLog, reader);
            }
            // Nothing is cached here, so the next call tries again.
            if (stored == null)
            {
                throw new GeneralSecurityException("No encryption key could be stored");
            }
            key = new SecretKeySpec(Base64.getDecoder().decode(stored), "AES");
        }
        return key;
    }
}
