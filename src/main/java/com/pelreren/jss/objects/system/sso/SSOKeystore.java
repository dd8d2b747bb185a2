/*
 * Holds the SAML signing keystore settings in plain form, read from the sso_settings row or built
 * up through setters, and compares them by value. The ResultSet constructor decrypts both
 * passwords through PasswordService and turns nulls into empty strings or an empty array, so
 * loaded fields are not null. The copy constructor gives the copy its own byte array.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.utils.PasswordService;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

/**
 * The keystore the server signs its SAML messages with: the file, its format, how it was made,
 * its password and the alias and password of the signing key (passwords stored encrypted).
 */
public class SSOKeystore
{
    private byte[] keystoreFile = new byte[0];
    private String keystoreFileName = "";
    private SSOKeystoreType type = SSOKeystoreType.NONE;
    private SSOKeystoreSetupType keystoreSetupType = SSOKeystoreSetupType.NONE;
    private String keystorePassword = "";
    private String keyAlias = "";
    private String keyPassword = "";

    public SSOKeystore()
    {
    }

    /** Reads the keystore columns of the sso_settings row. */
    public SSOKeystore(ResultSet rs) throws SQLException
    {
        Blob file = rs.getBlob("saml_keystore");
        // JDBC blob positions start at 1. The length is cast to int so the whole file is read into
        // one array.
        keystoreFile = file == null ? new byte[0] : file.getBytes(1, (int) file.length());
        keystoreFileName = text(rs.getString("saml_keystore_file_name"));
        // Enum.valueOf has no fallback: a null column throws NullPointerException, and an unknown
        // name throws IllegalArgumentException.
        type = SSOKeystoreType.valueOf(rs.getString("saml_keystore_type"));
        keystoreSetupType = SSOKeystoreSetupType.fromName(rs.getString("saml_keystore_setup_type"));
        keystorePassword = text(PasswordService.decrypt(rs.getString("saml_keystore_password_encrypted")));
        keyAlias = text(rs.getString("saml_key_alias"));
        keyPassword = text(PasswordService.decrypt(rs.getString("saml_key_password_encrypted")));
    }

    private static String text(String value)
    {
        return value == null ? "" : value;
    }

    public SSOKeystore(SSOKeystore other)
    {
        // The bytes are copied, so changing one keystore's array leaves the other's alone. Strings
        // and enums are immutable and are shared.
        keystoreFile = Arrays.copyOf(other.keystoreFile, other.keystoreFile.length);
        keystoreFileName = other.keystoreFileName;
        type = other.type;
        keystoreSetupType = other.keystoreSetupType;
        keystorePassword = other.keystorePassword;
        keyAlias = other.keyAlias;
        keyPassword = other.keyPassword;
    }

    public byte[] getKeystoreFile()
    {
        // Returns the held array itself, not a copy.
        return keystoreFile;
    }

    public void setKeystoreFile(byte[] keystoreFile)
    {
        // Null becomes an empty array, because the copy constructor passes this array to
        // Arrays.copyOf, which needs it non-null.
        this.keystoreFile = keystoreFile == null ? new byte[0] : keystoreFile;
    }

    public String getKeystoreFileName()
    {
        return keystoreFileName;
    }

    public void setKeystoreFileName(String keystoreFileName)
    {
        this.keystoreFileName = keystoreFileName;
    }

    public SSOKeystoreType getType()
    {
        return type;
    }

    public void setType(SSOKeystoreType type)
    {
        this.type = type;
    }

    public SSOKeystoreSetupType getKeystoreSetupType()
    {
        return keystoreSetupType;
    }

    public void setKeystoreSetupType(SSOKeystoreSetupType keystoreSetupType)
    {
        this.keystoreSetupType = keystoreSetupType;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public String getKeyAlias()
    {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias)
    {
        this.keyAlias = keyAlias;
    }

    public String getKeyPassword()
    {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword)
    {
        this.keyPassword = keyPassword;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SSOKeystore))
        {
            return false;
        }
        SSOKeystore other = (SSOKeystore) o;
        // File contents are compared with Arrays.equals, not by reference, so a copy equals its
        // source.
        return Arrays.equals(keystoreFile, other.keystoreFile) && Objects.equals(keystoreFileName, other.keystoreFileName) && type == other.type
            && keystoreSetupType == other.keystoreSetupType && Objects.equals(keystorePassword, other.keystorePassword)
            && Objects.equals(keyAlias, other.keyAlias) && Objects.equals(keyPassword, other.keyPassword);
    }

    @Override
    public int hashCode()
    {
        // Only the file bytes feed the hash, which stays consistent with equals because equal
        // keystores have equal bytes. Keystores that differ only in passwords share a hash.
        return Arrays.hashCode(keystoreFile);
    }
}
