package com.inet.helpdesk.core.ticketmanager;

/**
 * Represents all information what is needed for setting the sender to an email
 *
 */
public class TicketEmailSenderInformation {
    
    private String idObject;
    private String userName;
    private String displayName;
    private SenderType senderType;
    private String email;
    
    
    
    /**
     * Enum for the types of sender
     *
     */
    public enum SenderType {
        
        /** Ticket Owner  */
        owner,
        /** Responsible Resource of a Ticket */
        resource,
        /** Mailbox used to send out notifications of tickets and sent/received emails */
        mailbox,
        /** Real Mailbox name from categories */
        category,
        /** Sender used if type owner, resource, mailbox or category could not be determined or was disabled */
        fallback
    }
    
    
    /**
     * The Constructor
     * 
     * @param idObject unique identifier for id of entity
     * @param userName The Username of the sender
     * @param displayName The Display Name (used for From)
     * @param senderType The type of the sender... owner  resource  mailbox  category
     * @param email (Usually real mailbox)
     */
    public TicketEmailSenderInformation(String idObject, String userName, String displayName, SenderType senderType, String email) {
        // Nothing is checked; any argument may be null, including senderType.
        this.idObject = idObject;
        this.userName = userName;
        this.displayName = displayName;
        this.senderType = senderType;
        this.email = email;
    }

    /**
     * @return the senderType
     */
    public SenderType getSenderType()
    {
        return senderType;
    }


    /**
     * @return the DisplayName
     */
    public String getDisplayName()
    {
        return displayName;
    }


    /**
     * @return the Email
     */
    public String getEmail()
    {
        return email;
    }


    /**
     * @return the Username
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @return the Unique identifier (depends on type of entity)
     */
    public String getIdObject()
    {
        return idObject;
    }

}
