package com.pelreren.jss.objects.certificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * A stored identity certificate (a row of certificates): a PKCS12 keystore and its password. A
 * new object has ID -1.
 */
public class Certificate
{
    /** What the stored bytes are: a PKCS12 keystore, or a single X.509 certificate (DER or PEM). */
    public enum KeystoreType
    {
        PKCS12, X509
    }

    /**
     * -1 marks a certificate not stored yet; CertificateHelper.save replaces it with the generated
     * ID.
     */
    private int id = -1;
    private String name = "";
    private byte[] keystore = new byte[0];
    private String password = "";

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public byte[] getKeystore()
    {
        return keystore;
    }

    public void setKeystore(byte[] keystore)
    {
        this.keystore = keystore;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /** X509 when the bytes read as a certificate, PKCS12 otherwise. */
    public KeystoreType getKeystoreType()
    {
        // The bytes are tried as X.509 first. Anything the factory rejects counts as PKCS12,
        // without checking that it opens as one.
        try
        {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(keystore));
            return KeystoreType.X509;
        }
        catch (CertificateException e)
        {
            return KeystoreType.PKCS12;
        }
    }
}
