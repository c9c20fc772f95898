package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * Represents Room information of the ticket owner in the ticket list.
 *
 */
public class TicketFieldDefinitionTicketOwnerRoom extends AbstractTicketFieldDefinitionForTicketOwner
{

    /**
     * Constructor.
     */
    public TicketFieldDefinitionTicketOwnerRoom()
    {
        super( HDUsersAndGroups.FIELD_ROOM );
    }

    @Override
    public String getDisplayName()
    {
        // The name is taken from the custom-field display provider, so a renamed room field shows
        // its configured label.
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_ROOM );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        Comparator<String> stringDisplayValueComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> {
            // Tickets whose owner has no room value sort first; letter case is ignored.
            return stringDisplayValueComparator.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
        };
    }

    /**
     * Returns a iterator definition to iterate over all tickets sorted by the room values.
     *
     * @return a definition for a sorted iterator or null if not supported
     */
    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Tickets are sorted via the user index field "room" and linked through "ownerid".
        return new FieldSortedIteratorDefinition( "ownerid",
                                                 UserManager.getInstance().getSearchEngine(), "room" );
    }
}
