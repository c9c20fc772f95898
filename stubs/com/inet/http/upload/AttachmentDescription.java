// Stand-in for the platform's com.inet.http.upload.AttachmentDescription, written from its callers in this tree.
package com.inet.http.upload;

import com.inet.shared.http.upload.AttachmentType;

/**
 * The description of an uploaded attachment as the client sends it beside the file parts.
 */
public class AttachmentDescription
{
    private String         name;

    private long           lastModified;

    private AttachmentType attachmentType;

    /**
     * @param name the file name
     * @param lastModified the time of the last modification in milliseconds
     * @param attachmentType the type
     */
    public AttachmentDescription( String name, long lastModified, AttachmentType attachmentType )
    {
        this.name = name;
        this.lastModified = lastModified;
        this.attachmentType = attachmentType;
    }

    /**
     * @return the file name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the time of the last modification in milliseconds
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @return the type, Unknown if not given
     */
    public AttachmentType getAttachmentType()
    {
        return attachmentType != null ? attachmentType : AttachmentType.Unknown;
    }
}
