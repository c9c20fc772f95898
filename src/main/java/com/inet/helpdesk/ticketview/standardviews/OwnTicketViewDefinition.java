/*
 * Defines the "my tickets" view: tickets whose owner ID equals the requesting user's ID as a
 * string and that are not workflow slaves. The icon is per user: getIconKey returns the current
 * account's ID, and getIconURL turns that account's circular avatar into a base64 PNG data URL.
 * NO_WORKFLOW is shared and is also used by the supervisor view.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketmanager.search.SearchTagWorkflowSlave;
import com.inet.id.GUID;
import com.inet.plugin.image.UserAvatar;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Provides all tickets that are owned by the given user and no slave ticket.
 *
 */
public class OwnTicketViewDefinition implements TicketViewFactory {

    /**
     * The key.
     */
    public static final String KEY = "mytickets";

    /**
     * Matches tickets whose workflowslave tag holds the integer form of false, so slave tickets
     * are left out.
     */
    public static final SearchCondition NO_WORKFLOW = new SearchCondition( "workflowslave", SearchCondition.SearchTermOperator.Equals,
            SearchTagWorkflowSlave.valueAsInt( false ) );

    @Override
    public String getID() {
        return KEY;
    }

    @Override
    public String getCategoryKey() {
        return "globalviews";
    }

    @Override
    public String getIconKey() {
        // Each logged-in user gets a distinct key. Without a current account, the interface
        // default key is used.
        GUID currentUserAccountID = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID();
        if( currentUserAccountID != null ) {
            return currentUserAccountID.toString();
        }
        return TicketViewFactory.super.getIconKey();
    }

    @Override
    public URL getIconURL( String iconKey, int iconSize ) {
        // The current account is used rather than iconKey, and iconSize is ignored: the avatar is
        // always requested at 32.
        byte[] imageData = Base64.getEncoder().encode( UserAvatar.getCircleAvatar( UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID(), 32 ) );
        String imageDataString = "data:image/png;base64," + new String( imageData, StandardCharsets.UTF_8 );

        URL url;
        try {
            // If no handler accepts the data scheme, the constructor throws MalformedURLException
            // and null is returned.
            url = new URL( imageDataString );
        } catch( MalformedURLException e ) {
            url = null;
        }
        return url;
    }

    @Override
    public SearchCommand createSearchCommand( GUID userAccountID, Locale clientLocale, IndexSearchEngine<Integer> indexSearchEngine ) {
        // The owner ID is compared as its string form, and the two conditions are passed as
        // separate top-level expressions of the command.
        SearchCommand sc = new SearchCommand( clientLocale, new SearchExpression[] { new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.Equals, userAccountID.toString() ),
                NO_WORKFLOW } );
        return sc;
    }

}
