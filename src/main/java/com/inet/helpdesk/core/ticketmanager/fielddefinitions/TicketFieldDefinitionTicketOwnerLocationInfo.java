/*
 * Supplies a ticket-list column showing the comment stored on the ticket owner's location. It
 * extends TicketFieldDefinition directly, so it performs its own lookup: owner id, then user
 * account, then Integer location id, then location from LocationManager, and returns that
 * location's comment. Its display name joins the owner info prefix and the location field name,
 * and its comparator orders tickets by that comment. No grouping or sorted iteration is defined
 * here.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * Represents the info of the location of the ticket owner in the ticket list.
 * 
 *
 */
public class TicketFieldDefinitionTicketOwnerLocationInfo extends TicketFieldDefinition
{

    /**
     * Constructor
     */
    public TicketFieldDefinitionTicketOwnerLocationInfo()
    {
        // The key is the owner location key with ".info" appended, keeping it apart from the
        // location column's own key.
        super( FIELD_GROUPING.TICKET_OWNER, "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID + ".info",
               true, false );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        GUID ownerID = ticket.getOwnerID();
        // Without an owner there is no location comment to show.
        if( ownerID == null )
        {
            return null;
        }
        UserManager userManager = UserManager.getInstance();
        UserAccount user = userManager.getUserAccount( ownerID );
        if( user != null )
        {
            Integer locationId = (Integer)user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
            if( locationId != null )
            {
                LocationVO location = LocationManager.getInstance().get( locationId );
                // An id that resolves to no location gives null, just like a missing account or
                // id.
                if( location != null )
                {
                    return location.getComment();
                }
            }
        }
        return null;
    }

    @Override
    public String getDisplayName()
    {
        // Yields "<info prefix>-<location field name>", marking the column as the info part of the
        // location field.
        return Tickets.getFieldDisplayName( "ticketowner.customer.infoprefix" ) + "-"
                + HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_LOCATION_ID );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Tickets without a location comment sort first; the remaining comments compare ignoring
        // case, and each comparison repeats the full lookup chain for both tickets.
        Comparator<String> stringDisplayValueComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> {
            return stringDisplayValueComparator.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
        };
    }
}
