package com.pelreren.jss.objects.keystores;

/**
 * The keystores the server keeps for its connections to outside services; the name is the
 * keystore_type stored in jss_keystores.
 */
public enum KeystoreType
{
    /**
     * The constant's name is stored as keystore_type, so renaming it loses access to its stored
     * keystore.
     */
    gsx
}
