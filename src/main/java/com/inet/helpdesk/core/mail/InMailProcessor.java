package com.inet.helpdesk.core.mail;

import javax.mail.Message;
import javax.mail.Session;

/**
 * This interface allows pre-processing of inbound mail.
 */
public interface InMailProcessor
{
    /**
     * Processes inbound mail.
     * @param msg the msg message to process
     * @param session the session to use
     * @return the additional message
     */
    Message process( Message msg, Session session );
}
