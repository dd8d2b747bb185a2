package com.pelreren.jss.objects.system.sso;

/**
 * The format of the SSO keystore; NONE when there is no keystore.
 */
public enum SSOKeystoreType
{
    /**
     * Names are stored as they are and passed to KeyStore.getInstance, so they must stay valid JCA
     * type names.
     */
    NONE, JKS, PKCS12
}
