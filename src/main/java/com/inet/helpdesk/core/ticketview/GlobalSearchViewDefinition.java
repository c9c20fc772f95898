package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.ticketview.standardviews.OwnTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * <p>
 * Provide a global search, this should be used to find tickets that can not be found on the default
 * views like the open tickets or the closed ones. Permissions of the user and the searched tickets
 * will restrict the content.
 * </p>
 * 
 * <pre>
 * <b>Key:</b> globalticketsearch
 * 
 * <b>Override view:</b>
 * there is no custom view implementation that uses this key
 * 
 * <b>PermissionCheck:</b>
 * Without the {@link HdPermissions#TICKET_RESOURCES_READ} permission a user can find tickets that
 * <ul> 
 * <li> are owned by the current user
 * <li> user is dispatcher and ticket is not processed or has no resource
 * <li> user has access to the resource of the current ticket
 * <li> are visible to the user as supervisor
 * </ul>
 * <i>When the user has the {@link HdPermissions#TICKET_RESOURCES_READ} permission and is dispatcher
 * then there is no further restriction</i> 
 * </pre>
 */
@InternalApi
public class GlobalSearchViewDefinition implements TicketViewFactory
{
    /** The key */
    public static final String KEY = "globalticketsearch";

    /** The singleton instance */
    public static final GlobalSearchViewDefinition INSTANCE = new GlobalSearchViewDefinition();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID()
    {
        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategoryKey()
    {
        return TicketViewCategory.KEY_GLOBAL_SEARCH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL( String iconKey, int size )
    {
        return HelpDeskServer.class.getResource( "images/ticketview/ticketsearch.png" );
    }

    /**
     * Create a global search for tickets. For more detailed information @see {@link GlobalSearchViewDefinition}
     * 
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public SearchCommand createSearchCommand( @Nonnull GUID accountID,
                                              @Nonnull Locale locale,
                                              IndexSearchEngine<Integer> engine )
    {
        // All permission checks below run in the scope of the given account, not the calling
        // thread's user.
        try (UserAccountScope scope = UserAccountScope.create( accountID ))
        {
            boolean isDispatcher = SystemPermissionChecker.checkAccess( HdPermissions.DISPATCHER );
            // Users with resource read permission are not limited by owner or resource.
            if( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ ) )
            {
                // Dispatchers with resource read permission see all tickets unrestricted.
                if( isDispatcher )
                {
                    return new SearchCommand( locale );
                }
                // Non-dispatchers only see tickets with a dispatching step value starting with the
                // empty string.
                return new SearchCommand( locale,
                                          "dispatchingreastepid",
                                          SearchCondition.SearchTermOperator.StartsWith,
                                          "" );
            }
            HashSet<GUID> resources = ResourceSubViewGrouping.getResourceIDs( accountID );
            SearchExpression supervisor = SupervisorTicketViewDefinition.createSearchExpression( accountID, locale );
            SearchExpression searchExpression;

            // A user without resources who is not a dispatcher only sees own tickets outside
            // workflows, plus supervisor tickets.
            if( !isDispatcher && resources.size() == 0 )
            {
                AndSearchExpression and = new AndSearchExpression();
                and.add( new SearchCondition( "ownerid",
                                              SearchCondition.SearchTermOperator.Equals,
                                              accountID.toString() ) );
                and.add( OwnTicketViewDefinition.NO_WORKFLOW );

                // The supervisor expression is null when the user supervises nothing.
                if( supervisor != null )
                {
                    OrSearchExpression or = new OrSearchExpression();
                    or.add( and );
                    or.add( supervisor );
                    searchExpression = or;
                }
                else
                {
                    searchExpression = and;
                }
            }
            else
            {
                OrSearchExpression or = new OrSearchExpression();
                or.add( new SearchCondition( "ownerid",
                                             SearchCondition.SearchTermOperator.Equals,
                                             accountID.toString() ) );
                if( isDispatcher )
                {
                    // Dispatchers also see tickets with status 0 to 99 and tickets without a
                    // resource.
                    or.add( new SearchCondition( "statusid",
                                                 SearchCondition.SearchTermOperator.BETWEEN,
                                                 new Object[] { 0, 99 } ) );
                    or.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.Equals, null ) );
                }
                if( resources.size() > 0 )
                {
                    // An IN condition is only added when there are resources, as an empty set
                    // would match nothing.
                    or.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resources ) );
                }
                if( supervisor != null )
                {
                    or.add( supervisor );
                }
                if( isDispatcher )
                {
                    searchExpression = or;
                }
                else
                {
                    // Non-dispatchers have tickets removed whose dispatching step is null.
                    AndSearchExpression and = new AndSearchExpression();
                    and.add( or );
                    and.add( new SubtractSearchExpression( new SearchCondition( "dispatchingreastepid",
                                                                                SearchCondition.SearchTermOperator.Equals,
                                                                                null ) ) );
                    searchExpression = and;
                }
            }
            return new SearchCommand( locale, searchExpression );
        }
    }
}
