package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;

import java.util.Collections;
import java.util.Set;

/**
 * This class provides some additional information which may be useful while modifying the email content.
 * @see SendAutoMailExtension#extendEmail(String, java.util.List, MailMetaData)
 *
 */
@InternalApi
public class MailMetaData
{
    /**
     * Plain values with no validation: the ticket id stays 0 and the flags stay false until they
     * are set.
     */
    private int ticketId;

    private boolean blackListedBecauseofSize;

    private boolean sendMailAsHtml;

    private boolean sendAttachments;

    /**
     * The readIDs of the text parts which are used in the mail
     * which should be used if the resulting content status should be set.
     */
    private Set<Integer> listOfReasWhoseTextIsUsedInMail;

    {
        // Starts as an immutable empty set, so the getter does not return null unless null is
        // passed to the setter. Adding to this default throws UnsupportedOperationException, so
        // supply a new set through the setter instead.
        listOfReasWhoseTextIsUsedInMail = Collections.emptySet();
    }

    /**
     * @return the ticket id
     */
    public int getTicketId()
    {
        return ticketId;
    }

    /**
     * @param ticketId the ticket id to set
     */
    public void setTicketId( int ticketId )
    {
        this.ticketId = ticketId;
    }

    /**
     * @return the blackListedBecauseofSize
     */
    public boolean isBlackListedBecauseofSize()
    {
        return blackListedBecauseofSize;
    }

    /**
     * @param blackListedBecauseofSize the blackListedBecauseofSize to set
     */
    public void setBlackListedBecauseofSize( boolean blackListedBecauseofSize )
    {
        this.blackListedBecauseofSize = blackListedBecauseofSize;
    }

    /**
     * @return the sendMailAsHtml
     */
    public boolean isSendMailAsHtml()
    {
        return sendMailAsHtml;
    }

    /**
     * @param sendMailAsHtml the sendMailAsHtml to set
     */
    public void setSendMailAsHtml( boolean sendMailAsHtml )
    {
        this.sendMailAsHtml = sendMailAsHtml;
    }

    /**
     * @return the sendAttachments
     */
    public boolean isSendAttachments()
    {
        return sendAttachments;
    }

    /**
     * @param sendAttachments the sendAttachments to set
     */
    public void setSendAttachments( boolean sendAttachments )
    {
        this.sendAttachments = sendAttachments;
    }

    /**
     * Set the list of readIDs of the text parts which are used in the mail
     * which lead to the resulting content status (DB.Auftraege.Status) after sending the mail.
     * @param listOfReaIDsWhoTextIsUsedInMail The list of readIDs of the text parts which lead to (or influence) the resulting content status to set.
     */
    public void setListOfReaIDsWhoseTextIsUsedInMail( Set<Integer> listOfReaIDsWhoTextIsUsedInMail )
    {
        // Stores the given set itself, not a copy, so later changes made by the caller are visible
        // here.
        listOfReasWhoseTextIsUsedInMail = listOfReaIDsWhoTextIsUsedInMail;
    }

    /**
     * Get the list of readIDs of the text parts which are used in the mail
     * which will be used if the resulting content status will be set.
     * @return The list of readIDs of the text parts which lead to (or influence) the resulting content status to set.
     */
    public Set<Integer> getListOfReasWhoseTextIsUsedInMail()
    {
        // Returns the stored set directly, which may still be the immutable empty default.
        return listOfReasWhoseTextIsUsedInMail;
    }

}
