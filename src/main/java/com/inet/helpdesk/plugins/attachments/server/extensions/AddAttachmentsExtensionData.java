package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of {@link com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin#EXTARG_ATTACHMENTS}: the
 * files uploaded with a new ticket or action, to be stored as attachments of the new step.
 */
public class AddAttachmentsExtensionData
{
    private final List<LargeContent> attachments;

    /**
     * Creates the data.
     * @param attachments the uploaded files
     */
    public AddAttachmentsExtensionData( List<LargeContent> attachments )
    {
        // The list is copied, so later changes to the caller's list do not show here; a null list
        // throws.
        this.attachments = new ArrayList<>( attachments );
    }

    /**
     * @return the uploaded files
     */
    public List<LargeContent> getAttachments()
    {
        // This is the internal list itself, not a copy.
        return attachments;
    }
}
