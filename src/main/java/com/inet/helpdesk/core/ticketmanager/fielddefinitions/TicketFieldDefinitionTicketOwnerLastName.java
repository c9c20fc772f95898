package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * Represents the value of the last name field of the ticket owner in the ticket list. This field is always visible in
 * the ticket list in the desktop portal.
 *
 */
public class TicketFieldDefinitionTicketOwnerLastName extends AbstractTicketFieldDefinitionForTicketOwner
{

    /**
     * Constructor
     */
    public TicketFieldDefinitionTicketOwnerLastName()
    {
        super( (UserField)UsersAndGroups.FIELD_LASTNAME );
    }

    /**
     * Called to request a comparator to compare values of this field. The basic return value of this method depends on
     * the value class.
     * <ul>
     * <li>{@link String}: Case insensitive compare</li>
     * <li>{@link Boolean}: false < true</li>
     * <li>{@link Number}: Defined by the instance</li>
     * <li>{@link java.util.Date}: Comparison by time</li>
     * </ul>
     *
     * @return the used comparator
     */
    @Override
    public Comparator<TicketVO> getComparator()
    {
        Comparator<String> stringDisplayValueComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> {
            // Null last names, for example tickets without an owner, sort before all others;
            // letter case is ignored.
            return stringDisplayValueComparator.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
        };
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // The sorted iterator orders owners by the user index field "lastname" and maps them to
        // tickets via "ownerid".
        return new FieldSortedIteratorDefinition( "ownerid",
                                                 UserManager.getInstance().getSearchEngine(), "lastname" );
    }
}
