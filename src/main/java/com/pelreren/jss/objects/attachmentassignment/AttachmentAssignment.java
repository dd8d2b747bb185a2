package com.pelreren.jss.objects.attachmentassignment;

/**
 * Links a file attachment to one object. The object type is the numeric object type code kept as
 * a string; getID() is the ID of the attachment.
 */
public class AttachmentAssignment
{
    /**
     * The fields are final: to change a link, delete it and create a new one.
     */
    private final int attachmentId;
    private final String objectType;
    private final int objectId;

    public AttachmentAssignment(int attachmentId, String objectType, int objectId)
    {
        this.attachmentId = attachmentId;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    public int getID()
    {
        return attachmentId;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public int getObjectId()
    {
        return objectId;
    }
}
