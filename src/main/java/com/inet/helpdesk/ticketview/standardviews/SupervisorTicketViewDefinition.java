/*
 * Defines a view of tickets owned by members of the groups that the requesting user supervises.
 * createSearchExpression finds those groups and searches the user index for accounts in any of
 * their group IDs. It then builds an AND of "owner in those accounts" and the shared
 * no-workflow-slave condition. createSearchCommand wraps that in a command, and both methods
 * return null when the user supervises no group. The display name and sub-view grouping come from
 * the SupervisorSubViewGrouping singleton, and the view's own key serves as its category.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.subview.SupervisorSubViewGrouping;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory to create a ticket view for the tickets owned by users of the groups the user supervises.
 *
 */
public class SupervisorTicketViewDefinition implements TicketViewFactory {

    /**
     * Key of this view
     */
    public static final String KEY = "supervisor";

    @Override
    public String getID() {
        return KEY;
    }

    @Override
    public String getDisplayName() {
        return SupervisorSubViewGrouping.INSTANCE.getDisplayName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getCategoryKey() {
        // The category is this view's own key rather than the shared global views category.
        return KEY;
    }

    @Nullable
    public static AndSearchExpression createSearchExpression( GUID userAccountID, @Nonnull Locale clientLocale ) {
        List<UserGroupVO> supervised = UserGroupVOManager.getInstance().getGroupsWhereUserIsSupervisor( userAccountID );
        // Returning here means the user search never runs with an empty group set.
        if( supervised.isEmpty() ) {
            return null;
        }

        // Group IDs are collected into a set, so a group listed twice appears only once in the IN
        // condition.
        Set<Integer> supervisedGroupIDs = supervised.stream().map( FieldVO::getId ).collect( Collectors.toSet() );
        // This is the user index, not the ticket index passed to createSearchCommand; that
        // parameter goes unused here.
        IndexSearchEngine<GUID> indexSearchEngine = UserManager.getInstance().getSearchEngine();
        SearchCommand userSearchCommand = new SearchCommand( clientLocale, "groupid", SearchCondition.SearchTermOperator.IN, supervisedGroupIDs );
        // If the supervised groups have no members, the empty set is still passed on to the owner
        // condition instead of producing null.
        Set<GUID> users = indexSearchEngine.simpleSearch( userSearchCommand );

        AndSearchExpression expr = new AndSearchExpression();
        expr.add( new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.IN, users ) );
        // The same shared condition as in the own-tickets view, so workflow slave tickets are left
        // out here too.
        expr.add( OwnTicketViewDefinition.NO_WORKFLOW );

        return expr;
    }

    @Override
    public SearchCommand createSearchCommand( GUID userAccountID, Locale clientLocale, IndexSearchEngine<Integer> indexSearchEngine ) {
        AndSearchExpression expr = createSearchExpression( userAccountID, clientLocale );
        if( expr == null ) {
            return null;
        }

        return new SearchCommand( clientLocale, new SearchExpression[] { expr } );
    }

    @Override
    public SubViewGroupingDefinition getSubViewGrouping() {
        return SupervisorSubViewGrouping.INSTANCE;
    }
}
