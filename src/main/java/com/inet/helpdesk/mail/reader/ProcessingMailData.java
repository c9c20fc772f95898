package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.BlackListHandler;

/**
 * Collection of data that may be modified by the ticket processing.
 *
 */
public class ProcessingMailData
{
    private Integer ticketStatusChangedByTrigger = null;
    private long receivedDate;
    private String senderMail;
    private String senderName;
    private String recipient;
    private MutableReaStepText contentText;

    private String subject;
    private MutableTicketData changedticketFields = new MutableTicketData();
    private MutableUserData changedUserFields = new MutableUserData();
    private Integer ticketId;
    private Map<String, String> customParameterMap = new HashMap<>();
    private BlackListHandler.ResponseType responseType;
    private UserAccount senderUserAccount;
    private boolean isBounceMail;
    private boolean newUserCanBeCreated;

    private EmailAccount readInAccount;
    
    /**
     * Holds a single snapshot; a second backup() replaces the first, and restoreFromBackup()
     * clears it.
     */
    private ProcessingMailData backup;

    private String acknowledgeString;

    /**
     * Create a new object.
     * 
     * @param emailAccount the account that contains the read mails
     * @param rawData the data from the message
     */
    public ProcessingMailData(@Nonnull EmailAccount emailAccount, RawReadMailData rawData)
    {
        this.readInAccount = emailAccount;

        setSenderMail( rawData.getSenderMail() );
        setSenderName( rawData.getSenderName() );
        setRecipient( rawData.getReceiverMail() );
        setSubject( rawData.getSubject() );
        // A resource id of 0 means none, so the resource field is removed instead of being mapped
        // to a group.
        setResourceId(emailAccount.getResID()==0 ? null : emailAccount.getResID());
        setContentText( MutableReaStepText.of( rawData.getContent(), rawData.getMailType() == MailType.HTML ) );

        // Uses the mail's received date only if the setting is enabled; otherwise the time of
        // processing counts.
        long received = ((Boolean)EmailReader_HDProcessing.MAIL_USE_RECEIVED_DATE.get()).booleanValue() ? rawData.getReceiveDate():System.currentTimeMillis();
        setReceivedDate( received );

        // Fresh object, so this always takes the raw acknowledgment, even when it is null.
        setAcknowledgeStringIfNotSetYet( rawData.getAcknowledgeString() );
        setNewUserCanBeCreated( emailAccount.getNewUser() );
    }

    private ProcessingMailData(){
        // for backup
    }
    private void setResourceId( @Nullable Integer resId )
    {
        if(resId==null)
            changedticketFields.remove( Tickets.FIELD_RESOURCE_GUID );
        else
            changedticketFields.put( Tickets.FIELD_RESOURCE_GUID, HDUsersAndGroups.getResourceGroupUUID( resId ) );
    }

    /**
     * Set the status that was changed by a trigger and therefore process again.
     * @param status the new status
     */
    public void setTicketStatusChangedByTrigger( Integer status )
    {
        this.ticketStatusChangedByTrigger = status;
    }

    /**
     * Set the date and time when the message was received in milliseconds.
     * @param receivedDate the received time.
     */
    public void setReceivedDate( long receivedDate )
    {
        this.receivedDate = receivedDate;
    }

    /**
     * Set the mail address of the author.
     * @param senderMail the mail address that was resolved for the sender.
     */
    public void setSenderMail( @Nonnull String senderMail )
    {
        this.senderMail = senderMail;
    }

    /**
     * Set the display name of the author.
     * @param senderName the name that was resolved for the sender.
     */
    public void setSenderName( @Nullable String senderName )
    {
        // A name from setSenderUserAccountAndUpdateSenderName is trimmed here the same way as one
        // from the mail.
        this.senderName = senderName==null?null:senderName.trim();
    }
    
    /**
     * Set the recipients of the mail (to, cc, ...)
     * @param recipient the recipient string
     */
    public void setRecipient( String recipient )
    {
        this.recipient = recipient;
    }

    /**
     * Set the text as html or plaintext.
     * @param contentText the text of e-mail message
     */
    public void setContentText( MutableReaStepText contentText )
    {
        this.contentText = contentText;
    }

    /**
     * Set the subject of the mail.
     * @param subject the subject
     */
    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    /**
     * Get the status that was changed by a trigger or <code>null</code> if there was no trigger or the trigger did not change
     * the ticket.
     * @return the new status. 
     */
    public Integer getTicketStatusChangedByTrigger()
    {
        return ticketStatusChangedByTrigger;
    }

    /**
     * Get the mail address of the author.
     * @return the mail address for the resolved sender, not null.
     */
    @Nonnull
    public String getSenderMail()
    {
        return senderMail;
    }
    
    /**
     * The recipients of the mail.
     * @return the to string, not null
     */
    @Nonnull
    protected String getRecipient()
    {
        return recipient;
    }

    /**
     * Get the date and time when the message was received in milliseconds.
     * @return the received time / the time the mail was stored to the database (if no better known)
     */
    public long getReceivedDate()
    {
        return receivedDate;
    }

    /**
     * Get the display name of the author.
     * @return the name that was resolved for the sender or <code>null</code>
     */
    @Nullable
    public String getSenderName()
    {
        return senderName;
    }

    /**
     * Get the text of e-mail message
     * @return the text. Not null.
     */
    @Nonnull
    public MutableReaStepText getContentText()
    {
        return contentText;
    }

    /**
     * Get the subject of the mail.
     * @return the subject or <code>null</code>.
     */
    @Nullable
    public String getSubject()
    {
        return subject;
    }

    /**
     * Get a map with fields and values that may have changed.
     * @return the map of changed fields.
     */
    @Nonnull
    public MutableTicketData getChangedTicketFields()
    {
        return changedticketFields;
    }

    /**
     * Get the id of the ticket, if it was extracted out of the mail data or it was processed as new ticket.
     * @return the ticket id or <code>null</code>
     */
    @Nullable
    public Integer getTicketId()
    {
        return ticketId;
    }

    /**
     * The the ticket id, if is was extracted from the mail data or it was processed as new ticket.
     * @param id the id of the reference ticket
     */
    public void setTicketId(Integer id)
    {
        // Null clears the id; negative ids are rejected, while zero is accepted.
        if( id != null && id.intValue() < 0 )
        {
            throw new IllegalArgumentException( String.valueOf( id.intValue() ) );
        }
        this.ticketId = id;
    }
    
    /**
     * Get the id of the resource
     * @return the resource id or <code>null</code> if no resource was set.
     */
    @Nullable
    public GUID getResourceId()
    {
        return changedticketFields.get( Tickets.FIELD_RESOURCE_GUID );
    }
    
    /**
     * Get the map of custom parameters.
     * @return the map of values
     */
    public Map<String, String> getCustomParameterMap()
    {
        return customParameterMap;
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
     * @param responseType The enum holding the information for handling the response.
     */
	public void setResponseType( BlackListHandler.ResponseType responseType )
    {
        this.responseType = responseType;
    }
    
    /**
     * Get the user account with the mail address that was resolved as sender of the message.
     * @return the user account or <code>null</code> if not yet resolved.
     */
    @Nullable
    public UserAccount getSenderUserAccount()
    {
        return senderUserAccount;
    }

    /**
     * Set the user account of the sender that was resolved by the sender mail address. The {@link #getSenderName()} is set to the
     * dispay name of the account.
     * @param senderUserAccount the account. Not null.
     */
    public void setSenderUserAccountAndUpdateSenderName(@Nonnull UserAccount senderUserAccount)
    {
        // Explicit check because @Nonnull is not enforced at runtime.
        if(senderUserAccount==null)
            throw new IllegalArgumentException();
        this.senderUserAccount = senderUserAccount;
        setSenderName( senderUserAccount.getDisplayName() );
    }

    /**
     * Check if the email account has the setting that a new user can be created if no user account was found. 
     * @return <code>true</code> if a new user account can be created if no account was resolved for the mail address of the sender.
     */
    public boolean isNewUserCanBeCreated()
    {
        return newUserCanBeCreated;
    }

    /**
     * Set the flag if a new user account can be created if no account was resolved for the sender.
     * @param newUserCanBeCreated the new flag
     */
    public void setNewUserCanBeCreated( boolean newUserCanBeCreated )
    {
        this.newUserCanBeCreated = newUserCanBeCreated;
    }

    /**
     * Get the account that contains the read mails.
     * @return the account, not null.
     */
    @Nonnull
    public EmailAccount getReadInAccount()
    {
        return readInAccount;
    }

    /**
     * Set to <code>true</code> if the message ist a bounce mail
     * @param isBounceMail the new flag
     */
    public void setBounceMail( boolean isBounceMail )
    {
        this.isBounceMail = isBounceMail;
    }

    /**
     * Set to <code>true</code> if the message ist a bounce mail
     * @return the flag
     */
    public boolean isBounceMail()
    {
        return isBounceMail;
    }
    
    /**
     * Backup the values that may be changed like {@link #getSenderName()} or {@link #getChangedTicketFields()}.
     * @see #restoreFromBackup()
     */
    public void backup()
    {
        backup = new ProcessingMailData();
        // Mutable containers are copied into new instances so later changes to this object do not
        // leak into the backup.
        backup.changedticketFields = new MutableTicketData();
        backup.changedticketFields.putAll( changedticketFields );
        backup.changedUserFields = new MutableUserData();
        changedUserFields.getIncludedFields().forEach( f->backup.changedUserFields.put( f, changedUserFields.get( f ) ));
        // Makes a new text object instead of sharing it, since the content may be changed during
        // processing.
        backup.contentText = MutableReaStepText.of( contentText.getText(), contentText.isHtml());
        backup.customParameterMap = new HashMap<>(customParameterMap);
        backup.isBounceMail = isBounceMail;
        backup.newUserCanBeCreated = newUserCanBeCreated;
        backup.readInAccount = readInAccount;
        backup.receivedDate = receivedDate;
        backup.responseType = responseType;
        backup.senderMail = senderMail;
        backup.senderName = senderName;
        // The sender account and read-in account are shared references, not copies.
        backup.senderUserAccount = senderUserAccount;
        backup.subject = subject;
        backup.ticketId = ticketId;
        backup.ticketStatusChangedByTrigger = ticketStatusChangedByTrigger;
    }

    /**
     * Restore the changed values from the back created with {@link #backup()}. The instance of the fields {@link #getChangedUserFields()},
     * {@link #getContentText()} and {@link #getChangedTicketFields()} will by replaced by the backup. So saved references are not updated.
     * @see #backup()
     */
    public void restoreFromBackup()
    {
        if(backup==null)
            throw new IllegalStateException( "Kein Backup angelegt!" );
        // The backup's instances replace the current ones, so references fetched before the
        // restore still point to the discarded objects.
        this.changedticketFields = this.backup.changedticketFields;
        this.changedUserFields  = this.backup.changedUserFields;
        this.contentText = this.backup.contentText;
        this.customParameterMap = this.backup.customParameterMap;
        this.isBounceMail = this.backup.isBounceMail;
        this.newUserCanBeCreated = this.backup.newUserCanBeCreated;
        this.readInAccount = this.backup.readInAccount;
        this.receivedDate = this.backup.receivedDate;
        this.responseType = this.backup.responseType;
        this.senderMail = this.backup.senderMail;
        this.senderName = this.backup.senderName;
        this.senderUserAccount = this.backup.senderUserAccount;
        this.subject = this.backup.subject;
        this.ticketId = this.backup.ticketId;
        this.ticketStatusChangedByTrigger = this.backup.ticketStatusChangedByTrigger;
        // Cleared so a second restore without a new backup() throws instead of restoring stale
        // data.
        this.backup = null;
    }

    /**
     * Get the data for the account to be saved. The data is not saved here.
     * @return the data for the user account
     */
	public MutableUserData getChangedUserFields() {
		return changedUserFields;
	}

	/**
     * Get the string for the acknowledgment to be shown on the acknowledge page if the response for the mail is generated as 
     * 'auto answer'. The acknowledge might be <code>null</code> if there is no email created. The email may be available without
     * acknowledgment.
	 * @return the acknowledgment
	 */
	public String getAcknowledgeString() {
		return acknowledgeString;
	}

	/**
     * Set the string for the acknowledgment to be shown on the acknowledge page if the response for the mail is generated as 
     * 'auto answer', but only if no acknowledgment was set before.
	 * @param acknowledgeString the acknowledgment to set
	 */
	public void setAcknowledgeStringIfNotSetYet(String acknowledgeString) {
	    // First value wins; later calls with any value, even non-null, are ignored once one is
	    // set.
	    if(this.acknowledgeString == null)
	        this.acknowledgeString = acknowledgeString;
	}
}
