/*
 * Holds the raw keystore bytes, its password and its file name, and returns each unchanged from
 * its getter.
 */
package com.pelreren.jss.core.objects.enrollment;

/**
 * The keystore that signs enrollment packages, as the services hand it out.
 */
public class DeveloperCertificateIdentity
{
    /**
     * The getter and setter pass this array itself, so a change made through either side shows in
     * the other.
     */
    private byte[] identityKeystore;
    private String keystorePassword;
    private String filename;

    public byte[] getIdentityKeystore()
    {
        return identityKeystore;
    }

    public void setIdentityKeystore(byte[] identityKeystore)
    {
        this.identityKeystore = identityKeystore;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }
}
