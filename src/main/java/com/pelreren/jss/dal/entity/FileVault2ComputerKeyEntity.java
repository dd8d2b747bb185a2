/*
 * Maps one row of the file_vault_2_computer_key table, which links a computer to a FileVault-2
 * configuration and certificate through plain integer ids rather than entity relations. The row
 * also holds that computer's individual key for a disk, with flags for verification, the
 * institutional key and deletion. The key string goes through PasswordConverter between the field
 * and its column, and through checkStringForUnicodeCompliance when it is set. equals and hashCode
 * use the same eight fields and leave out id, so an entity keeps its hash when the identity column
 * assigns a key on insert.
 */
package com.pelreren.jss.dal.entity;

import com.pelreren.jss.dal.PasswordConverter;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

@Entity
@Table(name = "file_vault_2_computer_key")
public class FileVault2ComputerKeyEntity extends AbstractEntity
{

    private static final long serialVersionUID = 2489620465285092391L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;

    /**
     * Holds only the id of the FileVault-2 configuration, with no join mapped, so the referenced
     * row is not loaded along with this one.
     */
    @Column(name = "file_vault_2_id")
    private Integer fileVault2Id;

    @Column(name = "computer_id")
    private Integer computerId;

    @Column(name = "file_vault_2_certificate_id")
    private Integer fileVault2CertificateId;

    /**
     * JPA passes this value through PasswordConverter when it writes the column and again when it
     * reads it back, so the field and the column may hold different forms.
     */
    @Convert(converter = PasswordConverter.class)
    @Column(name = "individual_key_encrypted")
    private String individualKeyEncrypted;

    @Column(name = "disk")
    private String disk;

    /**
     * The field is named status here but is mapped to the individual_key_verified column, and as
     * an Integer it can be null.
     */
    @Column(name = "individual_key_verified")
    private Integer status;

    @Column(name = "institutional_key_present")
    private boolean institutionalKeyPresent;

    @Column(name = "key_deleted")
    private boolean keyDeleted;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getFileVault2Id()
    {
        return fileVault2Id;
    }

    public void setFileVault2Id(Integer fileVault2Id)
    {
        this.fileVault2Id = fileVault2Id;
    }

    public Integer getComputerId()
    {
        return computerId;
    }

    public void setComputerId(Integer computerId)
    {
        this.computerId = computerId;
    }

    public Integer getFileVault2CertificateId()
    {
        return fileVault2CertificateId;
    }

    public void setFileVault2CertificateId(Integer fileVault2CertificateId)
    {
        this.fileVault2CertificateId = fileVault2CertificateId;
    }

    public String getIndividualKeyEncrypted()
    {
        return individualKeyEncrypted;
    }

    public void setIndividualKeyEncrypted(String individualKeyEncrypted)
    {
        this.individualKeyEncrypted = checkStringForUnicodeCompliance(individualKeyEncrypted);
    }

    public String getDisk()
    {
        return disk;
    }

    public void setDisk(String disk)
    {
        this.disk = checkStringForUnicodeCompliance(disk);
    }

    public Integer getStatus()
    {
        return status;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    /**
     * This boolean getter uses a get prefix, so callers must use getInstitutionalKeyPresent
     * because there is no is form.
     */
    public boolean getInstitutionalKeyPresent()
    {
        return institutionalKeyPresent;
    }

    public void setInstitutionalKeyPresent(boolean institutionalKeyPresent)
    {
        this.institutionalKeyPresent = institutionalKeyPresent;
    }

    public boolean getKeyDeleted()
    {
        return keyDeleted;
    }

    public void setKeyDeleted(boolean keyDeleted)
    {
        this.keyDeleted = keyDeleted;
    }

    /**
     * A null key prints as null and any other value prints as ****, so the log still shows whether
     * a key is set.
     */
    @Override
    public String toString()
    {
        // The individual key field is masked, so logging this object does not write the key value out.
        return new ToStringBuilder(this).append("id", id).append("fileVault2Id", fileVault2Id)
                .append("computerId", computerId)
                .append("fileVault2CertificateId", fileVault2CertificateId)
                .append("individualKeyEncrypted", individualKeyEncrypted == null ? null : "****").append("disk", disk)
                .append("status", status).append("institutionalKeyPresent", institutionalKeyPresent)
                .append("keyDeleted", keyDeleted).toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileVault2ComputerKeyEntity that = (FileVault2ComputerKeyEntity) o;

        return new EqualsBuilder().append(fileVault2Id, that.fileVault2Id)
                .append(computerId, that.computerId)
                .append(fileVault2CertificateId, that.fileVault2CertificateId)
                .append(individualKeyEncrypted, that.individualKeyEncrypted)
                .append(disk, that.disk).append(status, that.status)
                .append(institutionalKeyPresent, that.institutionalKeyPresent)
                .append(keyDeleted, that.keyDeleted).isEquals();
    }

    @Override
    public int hashCode()
    {
        // HashCodeBuilder rejects even seeds with IllegalArgumentException, so any new seeds must
        // stay odd. The fields appended are the eight that equals compares, which keeps equal
        // objects at equal hashes.
        return new HashCodeBuilder(29, 53).append(fileVault2Id).append(computerId)
                .append(fileVault2CertificateId).append(individualKeyEncrypted).append(disk)
                .append(status).append(institutionalKeyPresent).append(keyDeleted).toHashCode();
    }
}
