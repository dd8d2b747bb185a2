package com.pelreren.jss.objects.certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.log4j.Logger;

/**
 * Reads the keystore of a certificate with its password.
 */
public class CertificateParser
{
    private static final Logger jamfLog = Logger.getLogger(CertificateParser.class);

    /** True when the PKCS12 keystore opens with the certificate's password and holds an entry. */
    public boolean parseCertificateData(Certificate certificate)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            String password = certificate.getPassword();
            // A null password is tried as an empty one.
            keyStore.load(new ByteArrayInputStream(certificate.getKeystore()), password == null ? new char[0] : password.toCharArray());
            // A keystore that opens but holds no entry still counts as unreadable.
            return keyStore.aliases().hasMoreElements();
        }
        catch (GeneralSecurityException | IOException e)
        {
            // Logged at info and not rethrown, so the caller only sees false.
            jamfLog.info("Unable to read the keystore of certificate " + certificate.getName(), e);
            return false;
        }
    }
}
