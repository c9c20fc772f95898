/*
 * Builds the search for a global ticket view of open inquiries, offered only to users who hold the
 * dispatcher permission. createSearchCommand looks up the account and returns null when that
 * permission is missing. Otherwise it joins the conditions of the open-inquiries filter option in
 * one AND expression and wraps that in a SearchCommand for the client locale. The other methods
 * return the fixed view ID, category and icon.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Provides the open inquiry tickets for users with dispatcher permission.
 *
 */
public class InquiryTicketViewDefinition implements TicketViewFactory {

    /**
     * The key.
     */
    public static final String KEY = "newtickets";


    @Override
    public String getID() {
        return KEY;
    }

    @Override
    public String getCategoryKey() {
        return "globalviews";
    }

    @Override
    public URL getIconURL( String iconKey, int iconSize ) {
        // iconKey and iconSize are ignored, so every request resolves the same bundled image,
        // relative to HelpDeskServer.
        return HelpDeskServer.class.getResource( "images/ticketview/newtickets.png" );
    }

    @Override
    public SearchCommand createSearchCommand( GUID userAccountID, @Nonnull Locale clientLocale,
            IndexSearchEngine<Integer> indexSearchEngine ) {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( userAccountID );

        // A null return means no view is built for this user at all, which is not the same as a
        // view with no results.
        if( !SystemPermissionChecker.hasAnyPermission( userAccount, new Permission[] { HdPermissions.DISPATCHER } ) ) {
            return null;
        }

        AndSearchExpression expression = new AndSearchExpression();

        // The filter option's conditions are fetched with a null argument and combined under AND,
        // so a ticket must meet every one of them.
        List<SearchExpression> conditions = TicketSearchFilterOptions.ONLY_OPEN_INQUIRIES.getConditions( null );
        expression.addAll( conditions );

        SearchCommand sc = new SearchCommand( clientLocale, new SearchExpression[] { expression } );

        return sc;
    }
}
