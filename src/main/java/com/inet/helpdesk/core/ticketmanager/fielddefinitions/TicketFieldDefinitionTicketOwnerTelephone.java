package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * Represents Telephone information of the ticket owner in the ticket list.
 *
 */
public class TicketFieldDefinitionTicketOwnerTelephone extends AbstractTicketFieldDefinitionForTicketOwner
{

    /**
     * Constructor.
     */
    public TicketFieldDefinitionTicketOwnerTelephone()
    {
        super( HDUsersAndGroups.FIELD_TELEPHONE );
    }

    @Override
    public String getDisplayName()
    {
        // Unlike room or location, the telephone name is looked up by plain field key rather than
        // as a custom field.
        return HDFieldDisplayNameProvider.getDisplayNameForField( HDUsersAndGroups.FIELD_TELEPHONE.getKey() );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        Comparator<String> stringDisplayValueComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> {
            // Null telephone values sort first; the comparison is a case-insensitive string
            // compare, not a numeric one.
            return stringDisplayValueComparator.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
        };
    }

    /**
     * Returns a iterator definition to iterate over all tickets sorted by the telephone values.
     *
     * @return a definition for a sorted iterator or null if not supported
     */
    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Tickets are sorted via the user index field "telephone", joined through "ownerid".
        return new FieldSortedIteratorDefinition( "ownerid",
                                                 UserManager.getInstance().getSearchEngine(), "telephone" );
    }
}
