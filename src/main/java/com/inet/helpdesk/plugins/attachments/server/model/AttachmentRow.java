package com.inet.helpdesk.plugins.attachments.server.model;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * One row of the table tblAttachments: an attachment of an owner. The content is the file with the same checksum and
 * length, see {@link AttachmentFileRow}.
 */
public class AttachmentRow
{
    /**
     * Holds owner type, owner id, step id and file name; the matching getters delegate to it.
     */
    private final AttachmentKey key;

    /**
     * -1 means there is no further id.
     */
    private final int           additionalId;

    private final long          fileLength;

    private final String        checksum;

    private final long          lastModified;

    private final boolean       embedded;

    /**
     * Creates a row.
     * @param key the key (owner type, owner id, step id, file name)
     * @param additionalId a further id of the owner or -1
     * @param fileLength the length of the content in bytes
     * @param checksum the SHA-256 checksum of the content, in hex
     * @param lastModified the time the file was last modified, in milliseconds
     * @param embedded true if the attachment is an image shown inside the HTML text
     */
    public AttachmentRow( AttachmentKey key, int additionalId, long fileLength, String checksum, long lastModified, boolean embedded )
    {
        this.key = key;
        this.additionalId = additionalId;
        this.fileLength = fileLength;
        this.checksum = checksum;
        this.lastModified = lastModified;
        this.embedded = embedded;
    }

    /**
     * @return the key of this attachment
     */
    public AttachmentKey getAttachmentKey()
    {
        return key;
    }

    /**
     * @return the type of the owner
     */
    public AttachmentOwnerType getType()
    {
        return key.getType();
    }

    /**
     * @return the id of the owner
     */
    public int getOwnerId()
    {
        return key.getOwnerId();
    }

    /**
     * @return the id of the step or -1
     */
    public int getStepId()
    {
        return key.getStepId();
    }

    /**
     * @return the further id of the owner or -1
     */
    public int getAdditionalId()
    {
        return additionalId;
    }

    /**
     * @return the file name
     */
    public String getFileName()
    {
        return key.getFileName();
    }

    /**
     * @return the length of the content in bytes
     */
    public long getFileLength()
    {
        return fileLength;
    }

    /**
     * @return the SHA-256 checksum of the content, in hex
     */
    public String getChecksum()
    {
        return checksum;
    }

    /**
     * @return the time the file was last modified, in milliseconds
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @return true if the attachment is an image shown inside the HTML text
     */
    public boolean isEmbedded()
    {
        return embedded;
    }

    /**
     * Hash and equality use only the key, as equals does. Rows for the same attachment with a
     * different checksum, length or time therefore count as equal.
     */
    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof AttachmentRow && key.equals( ((AttachmentRow)obj).key );
    }
}
