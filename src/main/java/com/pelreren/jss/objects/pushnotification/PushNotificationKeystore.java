package com.pelreren.jss.objects.pushnotification;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * A push certificate with its private key, as the PKCS#12 keystore it was uploaded in.
 */
public class PushNotificationKeystore
{
    /**
     * MDM: the certificate devices are pushed with; its subject UID is the MDM topic. PROXY: the
     * certificate of the push proxy.
     */
    public enum PushNotificationKeystoreType
    {
        MDM, PROXY
    }

    private final byte[] keystore;
    private final String password;

    public PushNotificationKeystore(byte[] keystore, String password)
    {
        this.keystore = keystore;
        this.password = password;
    }

    /**
     * The certificate of the keystore's key entry, or null when the keystore holds none.
     *
     * @throws Exception when the keystore cannot be opened with its password
     */
    public X509Certificate getPushCertificate() throws Exception
    {
        if (keystore == null || keystore.length == 0)
        {
            return null;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = password == null ? new char[0] : password.toCharArray();
        ks.load(new ByteArrayInputStream(keystore), pass);
        for (String alias : Collections.list(ks.aliases()))
        {
            Certificate cert = ks.isKeyEntry(alias) ? ks.getCertificate(alias) : null;
            if (cert instanceof X509Certificate)
            {
                return (X509Certificate) cert;
            }
        }
        return null;
    }
}
