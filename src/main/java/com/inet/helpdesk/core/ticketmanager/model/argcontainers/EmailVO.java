package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

/**
 * Container for Email information
 * 
 */
public class EmailVO
{
    /**
     * All values are stored exactly as given, without parsing or validation; each receiver string
     * may hold several addresses in whatever form the caller uses.
     */
    private final String receiversTo;

    private final String receiversCC;

    private final String receiversBCC;

    private final String sender;

    private final String subject;

    /**
     * @param receiversTo
     * @param receiversCC
     * @param sender
     * @param subject
     */
    public EmailVO( String receiversTo, String receiversCC, String sender, String subject )
    {
        // Without a BCC argument the BCC receivers are null.
        this( receiversTo, receiversCC, null, sender, subject );
    }

    /**
     * @param receiversTo
     * @param receiversCC
     * @param receiversBCC
     * @param sender
     * @param subject
     */
    public EmailVO( String receiversTo, String receiversCC, String receiversBCC, String sender, String subject )
    {
        this.receiversTo = receiversTo;
        this.receiversCC = receiversCC;
        this.receiversBCC = receiversBCC;
        this.sender = sender;
        this.subject = subject;
    }

    /**
     * @return the receiversTo
     */
    public String getReceiversTo()
    {
        return receiversTo;
    }

    /**
     * @return the receiversCC
     */
    public String getReceiversCC()
    {
        return receiversCC;
    }

    /**
     * @return the sender
     */
    public String getSender()
    {
        return sender;
    }

    /**
     * @return the subject
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * @return the bCC
     */
    public String getReceiversBCC()
    {
        return receiversBCC;
    }

}
