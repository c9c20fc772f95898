/*
 * Shows the ticket owner's first name as a ticket column, keeping the inherited label. The
 * comparator orders tickets by the owner's display value, and sorted iteration goes through the
 * user search engine.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * The owner's first name
 */
public class TicketFieldDefinitionTicketOwnerFirstName extends AbstractTicketFieldDefinitionForTicketOwner {

    /**
     * New instance
     */
    public TicketFieldDefinitionTicketOwnerFirstName() {
        super( (UserField)UsersAndGroups.FIELD_FIRSTNAME );
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // Null display values sort first and case is ignored, so "anna" and "Anna" tie.
        Comparator<String> stringComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );

        return ( o1, o2 ) -> stringComparator.compare( getDisplayValue( o1 ), getDisplayValue( o2 ) );
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition() {
        // Links each ticket's "ownerid" to the search engine's "firstname" key for sorted
        // iteration.
        return new FieldSortedIteratorDefinition( "ownerid", UserManager.getInstance().getSearchEngine(), "firstname" );
    }
}
