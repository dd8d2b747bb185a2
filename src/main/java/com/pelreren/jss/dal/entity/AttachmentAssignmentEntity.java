package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Links a stored file attachment to one object; the object type is kept as a numeric string, for
 * example "21" for a mobile device.
 */
@Entity
@Table(name = "attachment_assignments")
public class AttachmentAssignmentEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "attachment_assignment_id")
    private Integer id;

    @Column(name = "attachment_id")
    private Integer attachmentId;

    /**
     * Kept as text, so lookups must use the string form, such as "21", not the number.
     */
    @Column(name = "object_type")
    private String objectType;

    @Column(name = "object_id")
    private Integer objectId;

    /**
     * An assignment that has not been stored yet has no id.
     */
    public boolean isNew()
    {
        // With identity generation the id appears only once the row is inserted, so this stays
        // true until then.
        return id == null;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getAttachmentId()
    {
        return attachmentId;
    }

    public void setAttachmentId(Integer attachmentId)
    {
        this.attachmentId = attachmentId;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public void setObjectType(String objectType)
    {
        // Stores the checked result of checkStringForUnicodeCompliance, like the other text
        // setters.
        this.objectType = checkStringForUnicodeCompliance(objectType);
    }

    public Integer getObjectId()
    {
        return objectId;
    }

    public void setObjectId(Integer objectId)
    {
        this.objectId = objectId;
    }
}
