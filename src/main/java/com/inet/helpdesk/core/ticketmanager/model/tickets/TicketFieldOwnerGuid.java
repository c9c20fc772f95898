/*
 * Describes the ticket field that stores the owning user's GUID, with null as its default. The
 * search tag indexes the value as an ID using the GUID tokenizer, and both the tag and
 * getFieldDisplayName take their label from Tickets under the key "ownerid". valueToString looks
 * the GUID up in UserManager to show the user's display name, and end users viewing a slave ticket
 * see the slave's own owner.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;

/**
 * Field for the owner guid of a ticket.
 */
public class TicketFieldOwnerGuid extends TicketField<GUID>
{

    /**
     * The key for this field
     */
    public static final String KEY = "ownerid";

    /**
     * Initialize the description for the owner of an ticket
     */
    public TicketFieldOwnerGuid()
    {
        super( createSearchTag(), null );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.ID, true, GuidTokenizer.INSTANCE, 100,
                                          KEY, false )
        {
            @Override
            public String getDisplayName()
            {
                return Tickets.getFieldDisplayName( "ownerid" );
            }
        };
    }

    @Override
    public GUID copyValue( GUID value )
    {
        // The same GUID instance is returned, so a copied ticket shares the owner reference with
        // the source.
        return value;
    }

    @Override
    protected int getFieldChangeReaStepActionId()
    {
        return -10;
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return slave;
    }

    @Override
    public String valueToString( GUID fieldValue )
    {
        UserAccount ua = UserManager.getInstance().getUserAccount( fieldValue );
        // A GUID with no matching user account yields null instead of a name.
        return ua == null ? null : ua.getDisplayName();
    }

    @Override
    public String getFieldDisplayName( Locale locale )
    {
        return Tickets.getFieldDisplayName( getKey(), locale );
    }
}
