package com.inet.helpdesk.plugins.ticketlist.api.data;

/**
 * A stored attachment as the web client sees it (sent to the client and back as JSON).
 */
public class SavedAttachmentData
{
    /**
     * Read together with typeId, which says what kind of owner this id belongs to.
     */
    private int     ownerId;

    /**
     * -1 when the attachment belongs to no single step.
     */
    private int     stepId;

    /**
     * -1 when there is no further id; it has no getter here.
     */
    private int     additionalId;

    private int     typeId;

    private String  fileName;

    private String  mimeType;

    /**
     * A long, so lengths above 2 GB fit.
     */
    private long    fileLength;

    private long    lastModified;

    /**
     * True for images shown inside the HTML text of the owner.
     */
    private boolean embedded;

    /**
     * Tells the client not to offer removing the attachment in this place.
     */
    private boolean readOnly;

    /**
     * For JSON.
     */
    private SavedAttachmentData()
    {
        // for JSON
    }

    /**
     * Creates the data of a stored attachment.
     * @param ownerId the id of the owner, e.g. the ticket or autotext id
     * @param stepId the id of the step or -1
     * @param additionalId a further id of the owner or -1
     * @param typeId the id of the owner type
     * @param fileName the file name
     * @param mimeType the MIME type, can be null
     * @param fileLength the length in bytes
     * @param lastModified the time the file was last modified, in milliseconds
     * @param embedded true if the attachment is an image shown inside the HTML text
     * @param readOnly true if the client may not remove the attachment here
     */
    public SavedAttachmentData( int ownerId, int stepId, int additionalId, int typeId, String fileName, String mimeType, long fileLength,
                                long lastModified, boolean embedded, boolean readOnly )
    {
        this.ownerId = ownerId;
        this.stepId = stepId;
        this.additionalId = additionalId;
        this.typeId = typeId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileLength = fileLength;
        this.lastModified = lastModified;
        this.embedded = embedded;
        this.readOnly = readOnly;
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
     * @return the id of the owner type
     */
    public int getTypeId()
    {
        return typeId;
    }

    /**
     * @return the file name
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return the time the file was last modified, in milliseconds
     */
    public long getLastModified()
    {
        return lastModified;
    }
}
