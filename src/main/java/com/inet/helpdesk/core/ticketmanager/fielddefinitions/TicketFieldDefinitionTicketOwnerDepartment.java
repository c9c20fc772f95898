/*
 * Shows the ticket owner's department as a ticket column, labelled through the custom-field
 * display name provider. The comparator orders tickets by the owner's display value, and sorted
 * iteration goes through the user search engine.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * The owner's department
 */
public class TicketFieldDefinitionTicketOwnerDepartment extends AbstractTicketFieldDefinitionForTicketOwner {

    /**
     * New instance
     */
    public TicketFieldDefinitionTicketOwnerDepartment() {
        super( HDUsersAndGroups.FIELD_DEPARTMENT );
    }

    @Override
    public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_DEPARTMENT );
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // Null display values sort first and case is ignored, so "abc" and "ABC" tie.
        Comparator<String> stringComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );

        return ( o1, o2 ) -> stringComparator.compare( getDisplayValue( o1 ), getDisplayValue( o2 ) );
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition() {
        // Links each ticket's "ownerid" to the search engine's "department" key for sorted
        // iteration.
        return new FieldSortedIteratorDefinition( "ownerid", UserManager.getInstance().getSearchEngine(), "department" );
    }
}
