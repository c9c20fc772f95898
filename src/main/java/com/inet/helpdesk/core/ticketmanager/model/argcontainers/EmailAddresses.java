/*
 * Holds four address strings named sender, an, cc and bcc, set once through of() or left all null
 * through empty(); there are no setters, so an instance keeps its values after creation.
 */
package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

public class EmailAddresses
{
    private String sender;

    private String an;

    private String cc;

    private String bcc;

    /**
     * Private so that instances come only from empty() or of().
     */
    private EmailAddresses()
    {
    }

    public static EmailAddresses empty()
    {
        return new EmailAddresses();
    }

    public static EmailAddresses of( String sender, String an, String cc, String bcc )
    {
        EmailAddresses addr = new EmailAddresses();
        addr.sender = sender;
        addr.an = an;
        addr.cc = cc;
        addr.bcc = bcc;
        return addr;
    }

    public String getSender()
    {
        return sender;
    }

    public String getAn()
    {
        return an;
    }

    public String getCc()
    {
        return cc;
    }

    public String getBcc()
    {
        return bcc;
    }

}
