/*
 * Maps one row of the attachments table to a file name, its file type and its raw bytes. Both
 * public constructors and setContents copy the byte array on the way in, and getContents returns a
 * copy, so no caller shares the stored array. Equality and hashing use the file name, the type and
 * the bytes but not the id, so an attachment compares the same before and after the database
 * assigns its key.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;

@Entity
@Table(name = "attachments")
public class FileAttachmentEntity extends AbstractEntity
{

    private static final long serialVersionUID = -3185997691518058944L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "attachment_id")
    private Integer id;

    @Column(name = "filename")
    private String filename;

    @Column(name = "contents")
    private byte[] contents;

    @Column(name = "file_type")
    private String fileType;

    /**
     * JPA uses this no-argument constructor to build instances when loading rows, and it leaves
     * every field null.
     */
    protected FileAttachmentEntity()
    {

    }

    public FileAttachmentEntity(Integer id, String filename, byte[] contents, String fileType)
    {
        this.id = id;
        this.filename = checkStringForUnicodeCompliance(filename);
        // contents must not be null, because cloning a null array throws NullPointerException
        // before the entity is built.
        this.contents = contents.clone();
        this.fileType = checkStringForUnicodeCompliance(fileType);
    }

    /**
     * Used for a new attachment, whose id the database fills in through the identity column on
     * insert.
     */
    public FileAttachmentEntity(String filename, byte[] contents, String fileType)
    {
        this.filename = checkStringForUnicodeCompliance(filename);
        this.contents = contents.clone();
        this.fileType = checkStringForUnicodeCompliance(fileType);
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = checkStringForUnicodeCompliance(filename);
    }

    public byte[] getContents()
    {
        return this.contents.clone();
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents.clone();
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = checkStringForUnicodeCompliance(fileType);
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this).append(id).append(filename).append(fileType)
                .append("content size: " + contents.length + " bytes").toString();
    }

    @Override
    public int hashCode()
    {
        // The array is hashed element by element, so two attachments with equal bytes in separate
        // arrays get the same hash, which matches equals.
        return new HashCodeBuilder().append(contents).append(filename).append(fileType)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        FileAttachmentEntity that = (FileAttachmentEntity) obj;

        return new EqualsBuilder()
                .append(filename, that.filename).append(fileType, that.fileType)
                .append(contents, that.contents).isEquals();
    }

}
