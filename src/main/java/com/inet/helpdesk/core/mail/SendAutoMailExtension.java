package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * Allows to change automatic generated emails before they get send out.
 */
@InternalApi
public interface SendAutoMailExtension
{
    /**
     * Returns a modified version of the given content
     * @param content the original version of the content without the mail template applied and the embedded html or downloadable attachments not processed
     * @param attachments the attachments
     * @param mailMetaData The meta data of the mail raised while modification.
     * @return the modified version of the given content
     */
    String extendEmail( String content, List<MailAttachment> attachments, MailMetaData mailMetaData );
}
