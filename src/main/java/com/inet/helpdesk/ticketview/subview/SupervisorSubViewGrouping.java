/*
 * Groups tickets by the user groups that the viewing account supervises, with one sub-view per
 * group keyed by the group's integer ID. appendMarker adds an ownerid StartsWith boosting
 * condition. patchSearchCommand replaces ownerid StartsWith and IN conditions with one ownerid IN
 * condition holding the group's members. getConditionSupplier builds a similar restriction from a
 * sub-view ID through a join on the user search engine.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Groups tickets by their supervisors.
 */
public class SupervisorSubViewGrouping extends SimpleSubViewGrouping
{
    /**
     * Shared instance; the constructor is private, so this is the only one.
     */
    public static final SupervisorSubViewGrouping INSTANCE = new SupervisorSubViewGrouping();

    private SupervisorSubViewGrouping()
    {
        super( "supervisor" );
    }

    @Override
    public String getDisplayName()
    {
        return Tickets.MSG.getMsg( "viewgroup.supervisor" );
    }

    @Override
    public List<TicketViewFactory> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale )
    {
        List<UserGroupVO> supervisorGroups = UserGroupVOManager.getInstance().getGroupsWhereUserIsSupervisor( accountID );
        // A null, not an empty list, tells the caller that the account supervises no group.
        if( supervisorGroups.isEmpty() )
        {
            return null;
        }
        ArrayList<SubView<Integer>> result = new ArrayList<>();
        for( UserGroupVO userGroup : supervisorGroups )
        {
            Integer id = userGroup.getId();
            // The group ID serves as the sub-view ID and, as text, as its icon key.
            result.add( new SubView( parent, this, id, userGroup.getDisplayValue(), null, id.toString() ) );
        }
        // The raw cast lets the list of SubView<Integer> pass as a list of TicketViewFactory.
        return (List)result;
    }

    @Override
    public void appendMarker( SearchCommand command )
    {
        // The boosting condition uses an empty prefix on ownerid; patchSearchCommand removes
        // ownerid StartsWith conditions it finds in the AND expression.
        command.addBoostingExpression( new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.StartsWith, "" ) );
    }

    @Override
    public void patchSearchCommand( Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID )
    {
        // get users for the group
        IndexSearchEngine<GUID> searchEngine = UserManager.getInstance().getSearchEngine();
        // Group members are found by groupid in the user search engine; id is the sub-view's
        // integer group ID.
        SearchCommand usersCommand = new SearchCommand( "groupid", SearchCondition.SearchTermOperator.Equals, id );
        Set<GUID> users = searchEngine.simpleSearch( usersCommand );

        // replace owner search with the users
        AndSearchExpression expressions = command.getSearchExpression();
        int pos = expressions.size();
        int i = 0;
        Iterator<SearchExpression> it = expressions.iterator();
        while( it.hasNext() )
        {
            SearchExpression expr = it.next();
            if( expr.getType() == SearchExpression.Type.Condition )
            {
                SearchCondition cond = (SearchCondition)expr;
                if( "ownerid".equals( cond.getLeftOperand() ) )
                {
                    switch( cond.getOperator() )
                    {
                        case StartsWith:
                            it.remove();
                            // The condition is inserted at the index of the last ownerid condition
                            // that was removed. That index is kept in step with the list as
                            // conditions are removed.
                            pos = i;
                            i--;
                            break;
                        case IN:
                            // An existing ownerid IN narrows the members to the owners it allowed,
                            // and is then dropped; example: members {u1, u2} and IN {u2, u3} leave
                            // {u2}.
                            users.retainAll( (Collection<?>)cond.getRightOperand() );
                            it.remove();
                            pos = i;
                            i--;
                            break;
                        default:
                            break;
                    }
                }
            }
            i++;
        }
        // Example: [A, ownerid StartsWith, B] gives pos 1 and ends as [A, ownerid IN users, B];
        // with no ownerid condition pos stays at the size and the condition is appended.
        expressions.add( pos, new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.IN, users ) );
    }

    @Override
    protected Supplier<SearchExpression> getConditionSupplier( String subID )
    {
        try
        {
            // A non-numeric sub-view ID yields null instead of a supplier.
            Integer value = Integer.valueOf( subID );
            return () -> {
                IndexSearchEngine<GUID> userEngine = UserManager.getInstance().getSearchEngine();
                SearchCommand groupsCommand = new SearchCommand( "groupid", SearchCondition.SearchTermOperator.Equals, value );
                // The join matches ownerid against the users whose groupid equals the parsed
                // value.
                return new JoinSearchCondition( "ownerid", userEngine, groupsCommand );
            };
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

}
