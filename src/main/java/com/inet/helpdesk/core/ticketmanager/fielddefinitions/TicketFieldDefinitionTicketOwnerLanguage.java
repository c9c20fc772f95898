/*
 * Supplies the ticket-list column for the ticket owner's language, shown as a readable language
 * name instead of the stored value. getDisplayValue takes the value the base class yields for the
 * owner's language field and maps it through the field's search-tag map data. The comparator and
 * the sorted iteration both build on that field, so ordering in memory follows the mapped names.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;
import java.util.Map;

/**
 * Represents the language of the ticket owner
 * 
 *
 */
public class TicketFieldDefinitionTicketOwnerLanguage extends AbstractTicketFieldDefinitionForTicketOwner
{
    /**
     * Constructor
     */
    public TicketFieldDefinitionTicketOwnerLanguage()
    {
        super( HDUsersAndGroups.FIELD_LANGUAGE );
    }

    @Override
    public String getDisplayName()
    {
        return Tickets.MSG.getMsg( ClientLocale.getThreadLocale(), "field.language" );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Tickets whose language maps to no name yield null and sort before all named ones; other
        // names compare ignoring case.
        Comparator<String> stringDisplayValueComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> {
            // Each comparison runs two full display-value lookups, including the map lookup.
            return stringDisplayValueComparator.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
        };
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        String displayValue = super.getDisplayValue( ticket );
        Map<?, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();
        // A stored value with no entry in the map comes back as null rather than the raw value.
        return languages.get( displayValue );
    }

    /**
     * Returns a iterator definition to iterate over all tickets sorted by the language values.
     * 
     * @return a definition for a sorted iterator or null if not supported
     */
    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Sorted iteration matches each ticket's "ownerid" against the user search engine's
        // "language" key.
        return new FieldSortedIteratorDefinition( "ownerid",
                                                 UserManager.getInstance().getSearchEngine(),
                                                 "language" );
    }
}
