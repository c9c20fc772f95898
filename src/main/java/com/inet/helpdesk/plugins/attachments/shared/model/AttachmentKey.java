package com.inet.helpdesk.plugins.attachments.shared.model;

import java.util.Objects;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

/**
 * Identifies one attachment: the type and id of its owner, the step it belongs to (-1 for none) and its file name.
 */
public class AttachmentKey
{
    private final AttachmentOwnerType type;

    private final int                 ownerId;

    private final int                 stepId;

    private final String              fileName;

    /**
     * Creates a key.
     * @param type the type of the owner
     * @param ownerId the id of the owner, e.g. the ticket id
     * @param stepId the id of the step or -1
     * @param fileName the file name of the attachment
     */
    public AttachmentKey( AttachmentOwnerType type, int ownerId, int stepId, String fileName )
    {
        // type and fileName are never null, which equals, hashCode and toString rely on.
        this.type = Objects.requireNonNull( type );
        this.ownerId = ownerId;
        this.stepId = stepId;
        this.fileName = Objects.requireNonNull( fileName );
    }

    /**
     * @return the type of the owner
     */
    public AttachmentOwnerType getType()
    {
        return type;
    }

    /**
     * @return the id of the owner
     */
    public int getOwnerId()
    {
        return ownerId;
    }

    /**
     * @return the id of the step or -1
     */
    public int getStepId()
    {
        return stepId;
    }

    /**
     * @return the file name
     */
    public String getFileName()
    {
        return fileName;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal keys have equal hash codes.
        return Objects.hash( type, Integer.valueOf( ownerId ), Integer.valueOf( stepId ), fileName );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof AttachmentKey) )
        {
            return false;
        }
        AttachmentKey other = (AttachmentKey)obj;
        // Enum values are compared by identity; the file name is compared case-sensitively.
        return type == other.type && ownerId == other.ownerId && stepId == other.stepId && fileName.equals( other.fileName );
    }

    @Override
    public String toString()
    {
        // Unlike the RESTful path, the file name is not encoded here, so this text is not a usable
        // URL.
        return type.getAttachmentSubContext() + "/" + ownerId + "/" + stepId + "/" + fileName;
    }
}
