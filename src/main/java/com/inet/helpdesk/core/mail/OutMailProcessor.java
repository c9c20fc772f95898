package com.inet.helpdesk.core.mail;

import java.util.Collection;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * This interface allows post-processing of outbound mail.
 */
public interface OutMailProcessor
{
    /**
     * Processes outbound mail. Allows also splitting of mails, for that the return value may not contain only one mail message (the incoming mimeMessage may be
     * the only item inside the collection, but all the other items will be sent out as well)
     * @param msg the msg message to process
     * @param session the session to use
     * @return the {@link Collection} of {@link MimeMessage} which should be sent out, instead of the original mimeMessage
     */
    Collection<MimeMessage> process( MimeMessage msg, Session session );
}
