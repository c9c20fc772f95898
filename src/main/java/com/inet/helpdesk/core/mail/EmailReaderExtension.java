package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.utils.AttachedFile;

import java.io.IOException;
import java.sql.Connection;
import java.util.Vector;

/**
 * This interface allows to extend the content of an email before it is saved as a request.
 * @deprecated rather write a Message Processor
 */
@Deprecated
@InternalApi
public interface EmailReaderExtension
{
    /**
     * Extends the content of an email before it is saved as a request.
     * @param conn connection
     * @param reaID id of the read
     * @param auftrag auftrag number
     * @param content content of the email
     * @param files list of attachments
     * @param messageid id of the message
     * @param isHTML true if the content is HTML
     * @return the extended content
     * @throws IOException if an error during saving the attachment content occurs
     */
    String extend(Connection conn, int reaID, int auftrag, String content, Vector<AttachedFile> files, String messageid, boolean isHTML) throws IOException;
}
