/*
 * Maps one row of file_vault_2_certificates, holding the key material as a byte array in a
 * large-object column. Both accessors for the bytes copy the array, so the entity's own array is
 * never shared with a caller.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * An institutional recovery key: the keystore or certificate bytes, their type (0 PKCS12, 1 DER) and the encrypted keystore password.
 */
@Entity
@Table(name = "file_vault_2_certificates")
public class FileVault2CertificateEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "file_vault_2_certificate_id")
    private Integer id;

    @Lob
    @Column(name = "contents")
    private byte[] contents;

    @Column(name = "keystore_password_encrypted")
    private String keystorePasswordEncrypted;

    @Column(name = "content_type")
    private int contentType;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public byte[] getContents()
    {
        // Returns a copy, so changing the returned array does not change the stored contents; null
        // passes through as null.
        return contents == null ? null : contents.clone();
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents == null ? null : contents.clone();
    }

    public String getKeystorePasswordEncrypted()
    {
        return keystorePasswordEncrypted;
    }

    public void setKeystorePasswordEncrypted(String keystorePasswordEncrypted)
    {
        // Stored as given, without the checkStringForUnicodeCompliance call that the other string
        // setters in this package use.
        this.keystorePasswordEncrypted = keystorePasswordEncrypted;
    }

    public int getContentType()
    {
        return contentType;
    }

    public void setContentType(int contentType)
    {
        this.contentType = contentType;
    }
}
