/*
 * Digests the UTF-8 bytes with the JDK MessageDigest that the enum names, then hex-encodes them;
 * SHA256 gives 64 hex characters.
 */
package com.pelreren.jss.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Message digests of text, written as lower-case hex.
 */
public class HashUtils
{
    public enum HashAlgorithm
    {
        SHA256("SHA-256");

        private final String javaName;

        HashAlgorithm(String javaName)
        {
            this.javaName = javaName;
        }
    }

    /** The hex digest of the text's UTF-8 bytes. */
    public static String hash(String text, HashAlgorithm algorithm)
    {
        try
        {
            return Hex.encodeHexString(MessageDigest.getInstance(algorithm.javaName).digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // The checked exception is wrapped as unchecked, so callers need no throws clause; the
            // cause stays attached.
            throw new IllegalStateException(algorithm.javaName + " is not available", e);
        }
    }
}
