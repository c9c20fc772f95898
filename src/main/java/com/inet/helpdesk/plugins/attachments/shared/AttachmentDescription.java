package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Describes a stored attachment to the code that added it.
 */
public class AttachmentDescription
{
    private final AttachmentKey key;

    /**
     * Creates the description of a stored attachment.
     * @param key the key of the attachment
     */
    public AttachmentDescription( AttachmentKey key )
    {
        this.key = key;
    }

    /**
     * @return the path under which clients and HTML texts refer to the attachment
     * @see AttachmentFilePathBuilder#getRestfulPathForClient(AttachmentKey)
     */
    public String getRESTfulFilePath()
    {
        // The path is built again on each call. The file name is percent-encoded: "screen
        // shot.png" becomes "screen%20shot.png".
        return AttachmentFilePathBuilder.getRestfulPathForClient( key );
    }
}
