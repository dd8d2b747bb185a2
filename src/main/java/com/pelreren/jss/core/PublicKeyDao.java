package com.pelreren.jss.core;

/**
 * Stored public keys of enrolled devices, by key id.
 */
public interface PublicKeyDao
{
    /**
     * The Base64 X.509 encoded key, or null when none is stored under the id.
     */
    String getPublicKey(String keyId);
}
