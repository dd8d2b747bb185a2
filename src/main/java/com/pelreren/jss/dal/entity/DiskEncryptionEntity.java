package com.pelreren.jss.dal.entity;

import com.pelreren.jss.objects.diskencryption.DiskEncryption;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.data.domain.Persistable;

/**
 * The Class DiskEncryptionEntity holds a FileVault-2 disk encryption configuration.
 */
@Entity
@Table(name = "file_vault_2")
public class DiskEncryptionEntity extends AbstractEntity implements Persistable<Integer>
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 8950888702423126248L;

    /** A unique key representing the ID of this object in the database. */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "file_vault_2_id")
    private Integer id;

    /** Whether or not the management account is enabled. */
    @Column(name = "management_account_enabled")
    private boolean managementAccountEnabled;

    /** Whether or not to defer enabling FileVault-2. */
    @Column(name = "defer")
    private boolean defer;

    /** The method the encryption key will be managed. */
    @Column(name = "key_type")
    private DiskEncryption.EncryptionKeyType keyType;

    /** The name of the disk encryption configuration. */
    @Column(name = "display_name")
    private String name;

    /** The FileVault-2 Certificate entity. */
    @ManyToOne(cascade =
    { CascadeType.REFRESH, CascadeType.PERSIST, CascadeType.MERGE, CascadeType.DETACH })
    @JoinColumn(name = "file_vault_2_certificate_id")
    private FileVault2CertificateEntity fileVault2CertificateEntity;

    /**
     * Gets the id.
     * 
     * @return the id
     * @see org.springframework.data.domain.Persistable#getId()
     */
    @Override
    public Integer getId()
    {
        // Stays null until the database assigns an identity value on insert.
        return id;
    }

    /**
     * Checks if is new.
     * 
     * @return true, if is new
     * @see org.springframework.data.domain.Persistable#isNew()
     */
    @Override
    public boolean isNew()
    {
        FileVault2CertificateEntity fv2Cert = getFileVault2CertificateEntity();
        // Spring Data calls this to choose between persist and merge. The entity only counts as
        // new when it has no id and its certificate is either absent or also unsaved, so a new
        // configuration pointing at an already stored certificate is merged rather than persisted.
        return getId() == null && (fv2Cert == null || fv2Cert.getId() == null);
    }

    /**
     * Sets the id.
     *
     * @param id the new id
     */
    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * Gets the file vault 2 certificate entity.
     *
     * @return the file vault 2 certificate entity
     */
    public FileVault2CertificateEntity getFileVault2CertificateEntity()
    {
        return fileVault2CertificateEntity;
    }

    /**
     * Sets the file vault 2 certificate entity.
     *
     * @param fileVault2CertificateEntity the new file vault 2 certificate entity
     */
    public void setFileVault2CertificateEntity(FileVault2CertificateEntity fileVault2CertificateEntity)
    {
        this.fileVault2CertificateEntity = fileVault2CertificateEntity;
    }

    /**
     * Checks if is management account enabled.
     *
     * @return true, if is management account enabled
     */
    public boolean isManagementAccountEnabled()
    {
        return managementAccountEnabled;
    }

    /**
     * Sets the management account enabled.
     *
     * @param managementAccountEnabled the new management account enabled
     */
    public void setManagementAccountEnabled(boolean managementAccountEnabled)
    {
        this.managementAccountEnabled = managementAccountEnabled;
    }

    /**
     * Checks if is defer.
     *
     * @return true, if is defer
     */
    public boolean isDefer()
    {
        return defer;
    }

    /**
     * Sets the defer.
     *
     * @param defer the new defer
     */
    public void setDefer(boolean defer)
    {
        this.defer = defer;
    }

    /**
     * Gets the key type.
     *
     * @return the key type
     */
    public DiskEncryption.EncryptionKeyType getKeyType()
    {
        return keyType;
    }

    /**
     * Sets the key type.
     *
     * @param keyType the new key type
     */
    public void setKeyType(DiskEncryption.EncryptionKeyType keyType)
    {
        this.keyType = keyType;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name)
    {
        // Every stored name passes through the inherited Unicode check, so the value read back may
        // differ from the one passed in.
        this.name = checkStringForUnicodeCompliance(name);
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString()
    {
        // The certificate entity is appended in full, so its own toString output is nested in this
        // one.
        return new ToStringBuilder(this).append("id", id)
                .append("managementAccountEnabled", managementAccountEnabled).append("defer", defer)
                .append("keyType", keyType).append("name", name)
                .append("fileVault2CertificateEntity", fileVault2CertificateEntity).toString();
    }

    /**
     * Equals.
     * 
     * @param o the object to compare with
     * @return true, if successful
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiskEncryptionEntity that = (DiskEncryptionEntity) o;

        // The id is left out, so two configurations with the same settings and certificate are
        // equal even when they are different rows; a saved and an unsaved copy also compare equal.
        return new EqualsBuilder().append(managementAccountEnabled, that.managementAccountEnabled)
                .append(defer, that.defer)
                .append(fileVault2CertificateEntity, that.fileVault2CertificateEntity)
                .append(keyType, that.keyType).append(name, that.name).isEquals();
    }

    /**
     * Hash code.
     *
     * @return the int
     */
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals so equal objects hash alike; the id is excluded here for
        // the same reason. Because every field is mutable, changing one while the object sits in a
        // hash set or map strands it under its old hash.
        return new HashCodeBuilder(17, 37).append(fileVault2CertificateEntity)
                .append(managementAccountEnabled).append(defer).append(keyType).append(name)
                .toHashCode();
    }
}
