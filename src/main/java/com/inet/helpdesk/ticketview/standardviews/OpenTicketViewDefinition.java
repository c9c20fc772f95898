/*
 * Defines the global view of open tickets and provides helpers that other views reuse. A ticket is
 * open when its status ID lies from 0 to 299 and the tickets whose dispatching step ID equals null
 * have been subtracted. When the hide-reminder option is on, status 150 is cut out by an OR of two
 * sub-ranges. createSearchCommand starts from the global search view's command and puts the
 * open-ticket expression in front of it. createOpenTicketSearchCommand instead passes the
 * expression through addResourcePermissions, which limits users without resource-read permission
 * to their own resources. An optional sub-view grouping adds its marker to each command.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.TicketViewManagerImpl;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides all permitted and open ( status smaller 300 ) tickets.
 *
 */
public class OpenTicketViewDefinition implements TicketViewFactory {

    /**
     * The key.
     */
    public static final String KEY = "opentickets";

    /**
     * Null when the public constructor is used, in which case getSubViewGrouping returns null and
     * no marker is appended.
     */
    private final SubViewGroupingDefinition subViewGrouping;

    /**
     * Default constructor
     */
    public OpenTicketViewDefinition() {
        this( null );
    }

    /**
     * Constructor with custom {@link SubViewGroupingDefinition}.
     * 
     * @param subViewGrouping the {@link SubViewGroupingDefinition}, may be null
     */
    OpenTicketViewDefinition( @Nullable SubViewGroupingDefinition subViewGrouping ) {
        this.subViewGrouping = subViewGrouping;
    }

    private static AndSearchExpression createOpenTicketsWithReminderExpression() {
        AndSearchExpression expr = new AndSearchExpression();
        // BETWEEN takes a two-element array of bounds, and the bounds act as inclusive here, as
        // the 0–149 and 151–299 split below shows.
        expr.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN, new Object[]{ 0, 299 } ) );
        // Subtracts the tickets whose dispatching step ID equals null, so only tickets with a step
        // set remain.
        expr.add( new SubtractSearchExpression( new SearchCondition( "dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, null ) ) );

        return expr;

    }
    
    /**
     * Same as the open tickets expression, but without the status 150.
     */
    private static AndSearchExpression createOpenTicketsWithoutReminderExpression() {
        AndSearchExpression openTicketExpr = new AndSearchExpression();
        // ORing the ranges 0–149 and 151–299 covers the whole open range except status 150.
        OrSearchExpression openExpr = new OrSearchExpression();
        
        openExpr.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN, new Object[]{0, 149} ) );
        openExpr.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN, new Object[]{151, 299} ) );
        openTicketExpr.add( openExpr );
        openTicketExpr.add( new SubtractSearchExpression( new SearchCondition( "dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, null ) ) );
        
        return openTicketExpr;
        
    }
    
    @Override
    public SubViewGroupingDefinition getSubViewGrouping() {
        return subViewGrouping;
    }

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
        // The bundled open-tickets image is used only when the interface default returns no URL
        // for this key and size.
        URL url = TicketViewFactory.super.getIconURL( iconKey, iconSize );
        if( url == null ) {
            url = HelpDeskServer.class.getResource( "images/ticketview/opentickets.png" );
        }
        return url;
    }

    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID userAccountID, Locale clientLocale,
            IndexSearchEngine<Integer> indexSearchEngine ) {
        SearchCommand sc = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( userAccountID, clientLocale, indexSearchEngine );
        // Inserted at index 0, so the open-ticket expression comes before the conditions the
        // global view already supplied.
        sc.getSearchExpression().addAll( 0, getOpenTickets() );
        if (subViewGrouping != null) {
            subViewGrouping.appendMarker(sc);
        }
        return sc;
    }

    @Nonnull
    private static AndSearchExpression getOpenTickets() {
        // The option is read on every call, so a change takes effect in the next command built,
        // without creating the view again.
        return TicketViewManagerImpl.OPTION_HIDE_REMINDER.get() ? createOpenTicketsWithoutReminderExpression() : createOpenTicketsWithReminderExpression();
    }

    /**
     * Package-private helper used by LastEditorTicketViewDefinition. It returns null whenever
     * addResourcePermissions does.
     */
    static SearchCommand createOpenTicketSearchCommand( @Nonnull GUID userAccountID, @Nonnull Locale clientLocale ) {
        SearchCommand sc = new SearchCommand( clientLocale, new SearchExpression[] { getOpenTickets() } );
        return addResourcePermissions( sc, userAccountID );
    }

    /**
     * Add security for permissions to a {@link SearchCommand}.
     * 
     * @param sc the {@link SearchCommand} to add the permission search predicate
     * @param userAccountID permission only apply to this user
     * @return the search command with extended predicate or null if no results are possible
     */
    @Nullable
    public static SearchCommand addResourcePermissions( @Nonnull SearchCommand sc, @Nonnull GUID userAccountID ) {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( userAccountID );
        // Users with TICKET_RESOURCES_READ get the command back unchanged. Everyone else is
        // limited to tickets whose resourceid is in their resource set.
        if( !SystemPermissionChecker.hasAnyPermission( userAccount, new Permission[] { HdPermissions.TICKET_RESOURCES_READ } ) ) {
            HashSet<GUID> resourceIDs = ResourceSubViewGrouping.getResourceIDs( userAccountID );
            // An IN condition on an empty set could not match, so null is returned to mean no
            // results are possible and no search is run.
            if( resourceIDs.size() == 0 ) {
                return null;
            }
            SearchCondition resourceCondition = new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resourceIDs );
            sc.getSearchExpression().add( resourceCondition );
        }
        return sc;
    }
}
