/*
 * Supplies the ticket-list column for the ticket owner's location, shown as the location's display
 * name. Both display and grouping walk the same chain: owner id, then user account, then the
 * Integer location id on that account, then the location from LocationManager. Grouping keys
 * tickets by the location id as a string, and a lambda turns each key back into a labelled group
 * by looking the location up again. Sorted iteration is delegated to the user search engine
 * through the owner id.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Field to represent the location the ticket owner is in.
 * 
 *
 */
public class TicketFieldDefinitionTicketOwnerLocationId extends AbstractTicketFieldDefinitionForTicketOwner
{

    /**
     * Constructor
     */
    public TicketFieldDefinitionTicketOwnerLocationId()
    {
        super( HDUsersAndGroups.FIELD_LOCATION_ID );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        GUID ownerID = ticket.getOwnerID();
        // A ticket without an owner has no location, so the column stays empty.
        if( ownerID == null )
        {
            return null;
        }
        UserManager userManager = UserManager.getInstance();
        UserAccount user = userManager.getUserAccount( ownerID );
        if( user != null )
        {
            // The location field on the account is read as an Integer id.
            Integer locationId = (Integer)user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
            if( locationId != null )
            {
                LocationVO location = LocationManager.getInstance().get( locationId );
                // An id that LocationManager no longer resolves yields null, the same as having no
                // location.
                if( location != null )
                {
                    return location.getDisplayValue();
                }
            }
        }
        // Reached when the account is missing, carries no location id or the id has no location.
        return null;
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_LOCATION_ID );
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // The first argument names the grouping after the owner's location field; the lambda maps
        // a group key back to the SortGroup that labels it.
        return new ByIDSortGroupInformation( "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID,
                                             ( sortGroupKey ) -> {
                                                 // The empty key collects tickets without a location
                                                 // under the localized "unset" label.
                                                 if( StringFunctions.isEmpty( sortGroupKey ) )
                                                 {
                                                     return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false,
                                                                           null );
                                                 }
                                                 // Non-empty keys must be numeric location ids; an id
                                                 // that no longer resolves is grouped under the
                                                 // localized "unset" label.
                                                 LocationVO location = LocationManager.getInstance()
                                                                              .get( Integer.parseInt( sortGroupKey ) );
                                                 // A dangling id, such as "7" with no location 7,
                                                 // still forms its own group but is labelled "unset"
                                                 // like the empty-key group.
                                                 String name = location != null ? location.getDisplayValue()
                                                                 : Tickets.MSG.getMsg( "value.unset" );
                                                 return new SortGroup( name, false, null );
                                             } )
        {
            @Override
            public String getSortGroupKey( TicketVO ticket )
            {
                // Keys are the raw location id as text, for example 7 becomes "7", which the label
                // lambda parses back to 7.
                GUID ownerID = ticket.getOwnerID();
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
                        return locationId.toString();
                    }
                }
                // No owner, account or location id gives a null key.
                return null;
            }
        };
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Sorted iteration matches each ticket's "ownerid" against the user search engine's
        // "location" key.
        return new FieldSortedIteratorDefinition( "ownerid",
                                                 UserManager.getInstance().getSearchEngine(), "location" );
    }
}
