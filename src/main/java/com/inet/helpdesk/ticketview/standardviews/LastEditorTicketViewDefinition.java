/*
 * Narrows the open-ticket view to tickets whose last editor is the requesting user. Icon and
 * category come from OpenTicketViewDefinition, while the search is rebuilt from the
 * permission-filtered open-ticket command plus an equality condition on the last editor field.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.Locale;

public class LastEditorTicketViewDefinition extends OpenTicketViewDefinition {
    
    public static final String KEY = "lasteditor";
    
    @Override
    public String getID() {
        return KEY;
    }
    
    @Override
    public String getDisplayName() {
        return Tickets.getFieldDisplayName( "lasteditorid" );
    }

    @Override
    public SearchCommand createSearchCommand( GUID userAccountID, Locale clientLocale, IndexSearchEngine<Integer> indexSearchEngine ) {
        // This starting command does not include the global search view, and it is null when the
        // user lacks resource read permission and has no resources.
        SearchCommand sc = OpenTicketViewDefinition.createOpenTicketSearchCommand( userAccountID, clientLocale );
        if( sc != null ) {
            // Appended to the same expression list that already holds the open-status and resource
            // conditions.
            sc.getSearchExpression().add( new SearchCondition( "lasteditorid", SearchCondition.SearchTermOperator.Equals, userAccountID ) );
        }

        return sc;
    }
    
}
