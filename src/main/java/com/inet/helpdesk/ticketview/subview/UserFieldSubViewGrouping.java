/*
 * Groups tickets by a value of their owner's user field. Sub-views are not listed up front;
 * appendSubViewStates instead splits a set of ticket IDs into counted states, one per field value,
 * and consumes that set as it goes. Master and slave tickets are reconciled through an optional
 * slave info engine before counting. Filters for a sub-view come from getConditionSupplier, which
 * joins ticket owners to users whose field equals the numeric sub-view ID.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.id.GUID;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grouped by user fields
 */
public class UserFieldSubViewGrouping extends SimpleSubViewGrouping
{

    /**
     * Supplies the grouping key, the display name and the map of value names; it is set only in
     * the constructor.
     */
    private UserField<?> field;

    /**
     * Create a new instance for a given field
     *
     * @param field the field
     */
    public UserFieldSubViewGrouping( @Nonnull UserField<?> field )
    {
        // The base grouping works on ownerid because each group is a set of ticket owners.
        super( "ownerid" );
        this.field = field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        return field.getKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return field.getSearchTag().getDisplayName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TicketViewFactory> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale )
    {
        // Sub-views exist only as states built by appendSubViewStates, so a list cannot be asked
        // for.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendSubViewStates( TicketViewState parentState, TicketViewFactory parentFactory, GUID accountID,
                                     @Nonnull Set<Integer> result, @Nullable Set<Integer> unreadResult, IndexSearchEngine<Integer> engine, @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine )
    {
        // Maps each field value to the name shown for its state; a value missing from the map gets
        // a null name.
        Map<? extends Comparable<?>, String> displayNames = field.getSearchTag().getMapData();
        // Each pass takes one ticket, builds the whole group for its owner's field value and
        // removes that group from result; the loop stops when result is empty or parentState holds
        // 100 entries, and tickets still left get no state.
        while( result.size() > 0 && parentState.size() < 100 )
        {
            Integer ticketID = result.iterator().next();
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketID );
            if( ticket != null )
            {
                GUID ownerGUID = ticket.getValue( Tickets.FIELD_OWNER_GUID );
                if( ownerGUID != null )
                {
                    UserAccount owner = UserManager.getInstance().getUserAccount( ownerGUID );
                    if( owner != null )
                    {
                        // The owner's value picks the group: all users with an equal value, and
                        // all of their tickets in engine, belong to it.
                        Object fieldValue = owner.getValue( field );

                        // Find all user with the same value.
                        Set<GUID> users = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand( field.getKey(), SearchCondition.SearchTermOperator.Equals, fieldValue ) );
                        // All tickets of these users
                        Set<Integer> subResult = engine.simpleSearch( new SearchCommand( "ownerid", SearchCondition.SearchTermOperator.IN, users ) );
                        if( slaveInfoEngine != null )
                        {
                            // drop masters missing in the result and slaves whose master is in the result
                            Set<SlaveInfo> slaveInfos = slaveInfoEngine.simpleSearch( new SearchCommand( "aufid", SearchCondition.SearchTermOperator.IN, subResult ) );
                            // Example: if master 5 is not in result it is dropped from subResult;
                            // if 5 is in result and its slave 9 is in subResult, 9 is dropped from
                            // both sets and is never counted.
                            for( SlaveInfo info : slaveInfos )
                            {
                                Integer aufID = info.getAufID();
                                if( !result.contains( aufID ) )
                                {
                                    subResult.remove( aufID );
                                }
                                else
                                {
                                    Integer bunID = info.getBunID();
                                    if( subResult.contains( bunID ) )
                                    {
                                        subResult.remove( bunID );
                                        result.remove( bunID );
                                    }
                                }
                            }
                        }

                        // Count and remove the tickets of this group
                        int totalTicketCount = 0;
                        int unreadTicketCount = 0;
                        // Only tickets still in result are counted; example: subResult {1, 3, 7}
                        // with result {1, 2, 3} counts 2 and leaves result {2}.
                        for( Integer aufId : subResult )
                        {
                            if( result.remove( aufId ) )
                            {
                                totalTicketCount++;
                            }
                            // Unread tickets are counted separately, from the unread set, and
                            // removed from it so a later group cannot count them again.
                            if( unreadResult != null && unreadResult.remove( aufId ) )
                            {
                                unreadTicketCount++;
                            }
                        }
                        if( totalTicketCount > 0 )
                        {
                            String displayName = displayNames.get( fieldValue );
                            // The state ID appends the field value to the parent's ID, so parent
                            // ID v and value 4 give v.4.
                            TicketViewState subState = new TicketViewState( parentFactory.getID() + "." + fieldValue, totalTicketCount, unreadTicketCount, parentFactory,
                                                                            parentState )
                            {
                                /**
                                 * {@inheritDoc}
                                 */
                                @Override
                                public String getDisplayName()
                                {
                                    return displayName;
                                }
                            };
                            parentState.add( subState );
                        }
                    }
                }
            }
            // Removing the picked ticket keeps the loop moving when it had no owner or account, or
            // was not counted, so it cannot be picked again.
            result.remove( ticketID );
        }
        // The sort runs on the display names from the tag's map data; a value with no entry in that
        // map has a null name, which sorts first.
        parentState.sort( ( a, b ) -> Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ).compare( a.getDisplayName(), b.getDisplayName() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID )
    {
        try
        {
            // A non-numeric sub-view ID yields null; the supplier compares the field with the
            // parsed integer, not with the text.
            Integer value = Integer.valueOf( subID );
            return () -> {
                IndexSearchEngine<GUID> userEngine = UserManager.getInstance().getSearchEngine();
                SearchCommand ownerCommand = new SearchCommand( field.getKey(), SearchCondition.SearchTermOperator.Equals, value );
                return new JoinSearchCondition( "ownerid", userEngine, ownerCommand );
            };
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

}
