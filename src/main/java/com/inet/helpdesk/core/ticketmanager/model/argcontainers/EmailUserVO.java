package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * A sender or receiver of the email of a rea step: the account it belongs to, if any, the name to
 * show and the email address.
 */
public class EmailUserVO
{
    private final GUID   userAccountID;

    private final String displayName;

    private final String emailAddress;

    /**
     * @param userAccountID the account of the address, null if no account belongs to it
     * @param displayName the name to show
     * @param emailAddress the email address
     */
    public EmailUserVO( @Nullable GUID userAccountID, String displayName, String emailAddress )
    {
        // Nothing is checked here; getEmailAddress returns the address exactly as given, null
        // included.
        this.userAccountID = userAccountID;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    /**
     * @return the email address
     */
    public String getEmailAddress()
    {
        return emailAddress;
    }
}
