/*
 * Builds a ticket recipient filter for the touchedticket tag from a numeric ticket id.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.data.userfilter.TicketRecipientFilter;
import com.inet.helpdesk.data.userfilter.UserFilter;

/**
 * Accepts the ticket ID, if a user had touched the ticket.
 *
 */
public class TouchedTicketUFTM extends UserFilterTokenMatcher
{
    @Override
    public String getTag()
    {
        return "touchedticket";
    }

    @Override
    public String getDisplayName()
    {
        return "touchedticket";
    }

    @Override
    protected UserFilter createFilter(String value)
    {
        try
        {
            // Parsing only checks the format; the original string is passed on, and a non-numeric
            // value yields null, which UserFilterTokenMatcher turns into no filter.
            Integer.valueOf( value );
        }
        catch( NumberFormatException exc )
        {
            return null;
        }
        try
        {
            return new TicketRecipientFilter( value );
        }
        catch( ServerDataException e )
        {
            // The failure is passed to ErrorCode.throwAny; the null return follows only so the
            // method has a return on this path.
            ErrorCode.throwAny(e);
            return null;
        }
    }

}
