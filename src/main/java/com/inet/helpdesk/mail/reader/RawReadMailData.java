package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.core.utils.AttachedFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.BlackListHandler;

/**
 * The raw data read from a mail. These data are always present and may not be changed by the handling.
 *
 */
public class RawReadMailData
{
    private List<AttachedFile> attachments = new ArrayList<>();
    /**
     * resolved sender mail
     */
    @Nullable
    private String senderMail;
    /**
     * resolved sender name
     */
    @Nullable
    private String senderName;
    @Nullable
    private String content;
    @Nullable
    private String subject;
    private MailType mailType = MailType.TEXT;
    private long receiveDate;
    private Map<String,String> headerValues = new HashMap<>();
    /**
     * resolved possible ticket id, parsed from the attachments 
     */
    @Nullable
    private String possibleTicketIdFromAttachment;
    @Nullable
    private String receiver;
    @Nullable
    private String receiverCC;
    /**
     * acknowledge to send as auto answer or <code>null</code>
     */
    private String acknowledgeString;
    /**
     * <code>true</code> if the acknowledgment is an error to inform the sender and the attachments might be corrupted or not available.
     */
    private boolean errorInAttachments;
    /**
     * The handling of the mail for auto answer.
     */
    private BlackListHandler.ResponseType responseType = BlackListHandler.ResponseType.VALID;

    /**
     * Get the attachments of the mail
     * @return the attachments
     */
    public List<AttachedFile> getAttachments()
    {
        return attachments;
    }
    /**
     * @return the senderMail
     */
    @Nonnull
    public String getSenderMail()
    {
        // Never returns null, so ProcessingMailData can treat the sender mail as @Nonnull.
        return senderMail ==null?"":senderMail;
    }
    /**
     * @return the senderName the sender name from the mail or <code>null</code>
     */
    public String getSenderName()
    {
        return senderName;
    }
    /**
     * @return the content
     */
    public String getContent()
    {
        return content;
    }
    /**
     * @return the mailType
     */
    public MailType getMailType()
    {
        return mailType;
    }
    /**
     * @return the headerMap
     */
    public Map<String, String> getHeaderValues()
    {
        return headerValues;
    }
    /**
     * @return the subject
     */
    public String getSubject()
    {
        return subject;
    }
    /**
     * @return the possible ticketID or <code>null</code>
     */
    public String getPossibleTicketIdFromAttachment()
    {
        return possibleTicketIdFromAttachment;
    }
    /**
     * @return the receiveDate in milliseconds
     */
    public long getReceiveDate()
    {
        return receiveDate;
    }
    
    /**
     * Get the to mail adress.
     * @return the address as string or <code>null</code> if unknown
     */
    public String getReceiverMail()
    {
        return receiver;
    }
    
    /**
     * Get the cc mail adress.
     * @return the address as string or <code>null</code> if unknown
     */
    public String getReceiverCCMail()
    {
        return receiverCC;
    }
    /**
     * @param attachments the attachments to set
     */
    public void setAttachments( List<AttachedFile> attachments )
    {
        this.attachments = attachments;
    }
    /**
     * @param senderMail the senderMail to set
     */
    public void setSenderMail( String senderMail )
    {
        this.senderMail = senderMail;
    }
    /**
     * @param senderName the senderName to set
     */
    public void setSenderName( String senderName )
    {
        // sicherstellen, dass <= 50 Zeichen. Sonst knallt es bei Verarbeitung.
        if( senderName != null && senderName.length() > 50 )
        {
            // Cuts to 50 characters, e.g. a 60-character personal name keeps its first 50.
            senderName = senderName.substring( 0, 50 );
        }
        this.senderName = senderName;
    }
    /**
     * @param content the content to set
     */
    public void setContent( String content )
    {
        this.content = content;
    }
    /**
     * @param subject the subject to set
     */
    public void setSubject( String subject )
    {
        this.subject = subject;
    }
    /**
     * @param mailType the mailType to set
     */
    public void setMailType( MailType mailType )
    {
        this.mailType = mailType;
    }
    /**
     * @param receiveDate the receiveDate to set in milliseconds
     */
    public void setReceiveDate( long receiveDate )
    {
        this.receiveDate = receiveDate;
    }
    /**
     * @param headerMap the headerMap to set
     */
    public void setHeaderValues( Map<String, String> headerMap )
    {
        // Replaces the map instance; readValuesFromHeader writes into whatever map is set at that
        // time.
        this.headerValues = headerMap;
    }
    /**
     * @param possibleTicketIdFromAttachment the possibleTicketIdFromAttachment to set
     */
    public void setPossibleTicketIdFromAttachment( String possibleTicketIdFromAttachment )
    {
        this.possibleTicketIdFromAttachment = possibleTicketIdFromAttachment;
    }
    /**
     * Set the mail address of the receiver.
     * @param receiver the receiver of the mail
     */
    public void setReceiverMail( String receiver )
    {
        this.receiver = receiver;
    }
    /**
     * Set the mail address of the CC receiver.
     * @param receiverCC the CC receiver of the mail
     */
    public void setReceiverCCMail( String receiverCC )
    {
        this.receiverCC = receiverCC;
    }
	public String getAcknowledgeString() {
		return acknowledgeString;
	}
	public void setAcknowledgeString(String acknowledgeString) {
		this.acknowledgeString = acknowledgeString;
	}
	
	/**
	 * Get the flag that signals a non valid attachment, if read.
	 * @return <code>true</code> if there was a problem with the message attachments.
	 */
    public boolean isErrorInAttachments() {
		return errorInAttachments;
	}

    /**
     * Set the flag that signals a non valid attachment, if read.
     * @param errorInAttachments <code>true</code> if there was a problem with the message attachments.
     */
	public void setErrorInAttachments(boolean errorInAttachments) {
		this.errorInAttachments = errorInAttachments;
	}

	/**
	 * Get the handling of the mail for auto answer.
	 * @return The enum holding the information for handling the response.
	 */
	@Nonnull
	public BlackListHandler.ResponseType getResponseType() {
		return responseType;
	}

	/**
	 * Set the handling of the mail for auto answer.
	 * @param responseType The enum holding the information for handling the response. Not null!
	 */
	public void setResponseType( @Nonnull BlackListHandler.ResponseType responseType ) {
		this.responseType = responseType;
	}
}
