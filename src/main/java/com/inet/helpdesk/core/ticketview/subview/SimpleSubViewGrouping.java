package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchExpression.Type;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class can be used to create a sub view group with a simple "TagName" = "Value" as condition per sub view.
 *
 */
public abstract class SimpleSubViewGrouping implements SubViewGroupingDefinition
{

    /**
     * The maximum number of nodes a state can have.
     */
    public static final int MAX_NODE_COUNT = 100;

    /**
     * Tickets whose statusid lies between 100 and 101 count as unread. This condition is appended
     * for the unread count pass.
     */
    private static final SearchCondition UNREAD = new SearchCondition( "statusid", SearchTermOperator.BETWEEN, new Object[] { 100, 101 } );

    private final String key;

    protected SimpleSubViewGrouping( String key )
    {
        this.key = Objects.requireNonNull( key );
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String getDisplayName()
    {
        return Tickets.getFieldDisplayName( getKey() );
    }

    @Override
    public void appendMarker( SearchCommand command )
    {
        // A StartsWith "" on the grouping key acts as a marker. patchSearchCommand removes any
        // such condition on this key before adding an equality.
        command.addBoostingExpression( new SearchCondition( key, SearchTermOperator.StartsWith, "" ) );
    }

    @Override
    public void patchSearchCommand( Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID )
    {
        // This edits the command's expression list in place; callers see the changed command.
        AndSearchExpression expressions = command.getSearchExpression();
        Iterator<SearchExpression> it = expressions.iterator();
        while( it.hasNext() )
        {
            SearchExpression expr = it.next();
            if( expr.getType() == Type.Condition )
            {
                SearchCondition cond = (SearchCondition)expr;
                if( key.equals( cond.getLeftOperand() ) )
                {
                    SearchTermOperator operator = cond.getOperator();
                    switch( operator )
                    {
                        case StartsWith :
                            // Removed through the iterator so the list can be changed during the
                            // loop. Other operators on the key are kept and then combined with the
                            // added Equals.
                            it.remove();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
        //force equals
        expressions.add( new SearchCondition( key, SearchTermOperator.Equals, id ) );
    }

    @Override
    public void appendSubViewStates( TicketViewState parentState,
                                     TicketViewFactory parentFactory,
                                     GUID accountID,
                                     @Nonnull Set<Integer> result,
                                     @Nullable Set<Integer> unreadResult,
                                     IndexSearchEngine<Integer> engine,
                                     @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine )
    {
        // Every sub view search is limited to the parent's result set. Index 0 later switches
        // between this and the unread set.
        PrefilteredSearchExpression all = new PrefilteredSearchExpression( result );
        PrefilteredSearchExpression unread = unreadResult == null ? null : new PrefilteredSearchExpression( unreadResult );

        final List<TicketViewFactory> subViews = getSubViews( parentFactory, accountID, Locale.getDefault() );
        if( subViews == null )
        {
            return; // this can't return subviews
        }
        TicketViewManager manager = TicketViewManager.getInstance();
        for( TicketViewFactory subView : subViews )
        {
            // Stops adding children once the parent holds 100 states. Nested states added to
            // children don't count toward the parent's size.
            if( parentState.size() >= MAX_NODE_COUNT )
            {
                break;// too many entries
            }

            SearchCommand command = subView.createSearchCommand( accountID, Locale.getDefault(), engine );
            if( command == null )
            {
                continue;// no search command for this sub view
            }
            AndSearchExpression searchExpression = command.getSearchExpression();
            // Inserted at index 0 so the unread pass below can replace exactly this element with
            // the unread prefilter.
            searchExpression.add( 0, all );
            // Caps a single search at 20000 hits, so the reported count can never go above that.
            command.setResultLimit( 20000 );

            // count all tickets
            Set<Integer> subResult = engine.simpleSearch( command );
            // Ids may be turned into other ids after the search, so the count is taken only after
            // conversion.
            manager.convertToBunIdsIfNeeded( slaveInfoEngine, subResult, accountID );
            int count = subResult.size();
            if( count == 0 )
            {
                continue; // empty sub views are skipped
            }

            // count unread tickets
            int unreadCount;
            if( unread == null )
            {
                unreadCount = 0; // can't be determined, ignored
            }
            else
            {
                // Reuses the same command: the prefilter changes to the unread set and the UNREAD
                // status condition is appended. The command ends up changed after this pass.
                searchExpression.set( 0, unread );
                searchExpression.add( UNREAD );
                command.setResultLimit( 20000 );

                subResult = engine.simpleSearch( command );
                manager.convertToBunIdsIfNeeded( slaveInfoEngine, subResult, accountID );
                unreadCount = subResult.size();
            }

            // create the state
            TicketViewState subState = new TicketViewState( subView.getID(), count, unreadCount, subView, parentState );
            // The new state is added to the parent's list before any recursion, so nested states
            // hang beneath it.
            parentState.add( subState );

            // add the nested sub views
            SubViewGroupingDefinition grouping = subView.getSubViewGrouping();
            if( grouping != null )
            {
                // Nested groupings get the parent's full result sets, not the sub view's results.
                // Their own search commands narrow the result further.
                grouping.appendSubViewStates( subState, subView, accountID, result, unreadResult, engine, slaveInfoEngine );
            }
        }
    }

    /**
     * Get the supplier for the condition of the subView.
     * 
     * @param subID the suffix of the sub view id
     * @return the supplier or null if no search command should be created
     */
    protected @Nullable Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID )
    {
        // Compares the key with the id suffix as a String. Subclasses may return null to suppress
        // the sub view.
        return () -> new SearchCondition( key, SearchTermOperator.Equals, subID );
    }

    @Nullable
    @Override
    public TicketViewSearchCommandFactory getSearchCommandFactory( TicketViewSearchCommandFactory parentFactory, @Nonnull String fullID, @Nonnull String subID )
    {
        Supplier<SearchExpression> condition = getConditionSupplier( subID );
        if( condition == null )
        {
            return null;
        }

        return new TicketViewSearchCommandFactory()
        {

            @Override
            public String getID()
            {
                return fullID;
            }

            @Override
            @Nullable
            public SearchCommand createSearchCommand( GUID accountID, Locale locale, IndexSearchEngine<Integer> engine )
            {
                // Starts from the parent's command; if the parent has none, this sub view has none
                // either.
                SearchCommand command = parentFactory.createSearchCommand( accountID, locale, engine );
                if( command == null )
                {
                    return null;
                }
                AndSearchExpression expressions = command.getSearchExpression();
                Iterator<SearchExpression> it = expressions.iterator();
                while( it.hasNext() )
                {
                    SearchExpression expr = it.next();
                    if( expr.getType() == Type.Condition )
                    {
                        SearchCondition cond = (SearchCondition)expr;
                        if( key.equals( cond.getLeftOperand() ) )
                        {
                            SearchTermOperator operator = cond.getOperator();
                            switch( operator )
                            {
                                case StartsWith :
                                    it.remove();
                                    break;
                                default :
                                    break;
                            }
                        }
                    }
                }
                // The condition is created inside the account scope, so a subclass supplier can
                // evaluate it for that account. The scope is closed after the condition is added.
                try( UserAccountScope scope = UserAccountScope.create( accountID ) )
                {
                    //force equals
                    expressions.add( condition.get() );
                }

                return command;
            }
        };
    }
}
