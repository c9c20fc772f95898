/*
 * Keeps one client's ticket list window for a ticket view up to date and sends the differences to
 * a TicketListUpdateListener. The constructor, updateFactory, ticketChanged and setTicketListState
 * all end in checkForVisibleChanges. It merges changed ids into the shared collectedChangedIds and
 * dispatches the real work onto a shared four-thread ForkJoinPool. In that work,
 * checkForVisibleChangesImpl runs the search, getLimitTickets loads and sorts only a bounded part
 * of the result, and compareTicketList diffs the window against oldTicketIds, sends the event and
 * stores the new window. Every search carries a per-client SearchID, so stop or a changed search
 * phrase can cancel the running search.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateEvent;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class finds out which tickets of the ticket list created by a SearchCommand have changed and triggers the
 * TicketListUpdateListener.
 */
class TicketListChangeMonitor extends BaseTicketListChangeMonitor
{
    /**
     * Number of tickets read beyond the window size before sorting in getLimitTickets; with a
     * window of 50, up to 150 tickets are loaded.
     */
    private static final int EXTRA_FETCH_SIZE = 100;

    /**
     * The threads used for the calculation of new data that are send to the client. These threads are used for slow
     * work, like calculation of new windows, so only 4 threads are available.
     */
    private static final ForkJoinPool POOL = new ForkJoinPool( 4 );

    /**
     * Number of tasks currently running in POOL across all monitors. It is incremented before and
     * decremented in a finally block around each task, and getLimitTickets compares it with the
     * pool's parallelism before starting extra reads.
     */
    private static final AtomicInteger POOL_COUNT = new AtomicInteger();

    /**
     * Shared by all instances and loaded lazily from the plugin manager on first use;
     * getFieldDefinition searches it by column key.
     */
    private static List<TicketFieldDefinition> FIELD_DEF;

    private final TicketListUpdateListener updateListener;

    /**
     * Filter of the ticket view for this account, or null when the account has no access;
     * ticketChanged rebuilds it from the factory on every change.
     */
    private SearchCommand searchCommand;

    private final IndexSearchEngine<Integer> engine;

    private final IndexSearchEngine<SlaveInfo> slaveInfoEngine;

    /**
     * Ids of the window as last sent to the listener, in display order. It is the baseline for the
     * diff in compareTicketList and for the disjointness test in ticketChanged, and while it is
     * empty getLimitTickets treats the list as shown for the first time.
     */
    private List<Integer> oldTicketIds = Collections.emptyList();

    /**
     * Sort column of the last sent event; if the column is unchanged, sort group keys are computed
     * only for changed ids, otherwise for the whole window.
     */
    private String oldSortedColumn;

    /**
     * Taken from the constructing thread and reused for every search command and for the
     * UserAccountScope opened on pool threads.
     */
    private final GUID accountID;

    private final Locale locale;

    /**
     * Runs each dispatched check as an event on the shared POOL.
     */
    private final EventDispatcher<?> eventDispatcher = new EventDispatcher<>( false, false, POOL );

    /**
     * Changed ids not yet handled by a dispatched check. It is filled by calling threads, drained
     * on pool threads and refilled after a canceled search, so every access synchronizes on the
     * set itself.
     */
    private final HashSet<Integer> collectedChangedIds = new HashSet<>();

    /**
     * This timestamp is reset on each change of the search string and used to limit the repeated checks started
     * from {@link #getLimitTickets(Set, TicketFieldDefinition)}
     */
    private long startTime;

    /**
     * Set by stop; afterwards compareTicketList sends no event and getLimitTickets starts no
     * fallback or background reads.
     */
    private boolean stopped;

    /**
     * The web socket client that currently belongs to this class.
     */
    private String clientID;

    /**
     * @param clientID the web socket client ID used for error messages from backend.
     * @param updateListener listener that is notified about updates.
     * @param state the state with sort order that is needed for notifications.
     * @param factory the factory to create a search command.
     * @param engine the current search engine.
     */
    TicketListChangeMonitor( @Nonnull String clientID, TicketListUpdateListener updateListener, TicketListState state,
                             TicketViewSearchCommandFactory factory, IndexSearchEngine<Integer> engine,
                             @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine )
    {
        super( state, factory );
        this.startTime = System.currentTimeMillis();
        this.clientID = clientID;
        this.updateListener = updateListener;
        this.engine = engine;
        this.slaveInfoEngine = slaveInfoEngine;
        // Account and locale come from the calling thread, so the monitor must be created in the
        // context of the requesting user.
        this.accountID = UserManager.getInstance().getCurrentUserAccountID();
        this.locale = ClientLocale.getThreadLocale();
        this.searchCommand = factory.createSearchCommand( accountID, locale, engine );
        if( searchCommand == null )
        {
            HDLogger.debug( "User " + accountID + " has no access rights to current ticket view: " +
                    getFactory().getID() );
            return;
        }
        // The first check runs with null changed ids, so the initial window is always computed and
        // sent.
        checkForVisibleChanges( null );
    }

    @Override
    void updateFactory( @Nonnull TicketViewSearchCommandFactory factory )
    {
        super.updateFactory( factory );
        SearchCommand newCommand = factory.createSearchCommand( accountID, locale, engine );
        if( newCommand == null )
        {
            HDLogger.debug( "User " + accountID + " has lost access rights to current ticket view: " +
                    getFactory().getID() );
            return;
        }
        // A new command with an equal search expression selects the same tickets, so no recheck is
        // needed; a null current command (no access before) always takes the new one.
        if( searchCommand != null && newCommand.getSearchExpression().equals( searchCommand.getSearchExpression() ) )
        {
            return;
        }
        this.searchCommand = newCommand;
        checkForVisibleChanges( null );

    }

    void ticketChanged( @Nonnull Collection<Integer> changedIDs )
    {
        // When the account has lost access, the command becomes null and the change is ignored.
        this.searchCommand = getFactory().createSearchCommand( accountID, locale, engine );
        if( searchCommand == null )
        {
            return;
        }
        // If any changed id is part of the sent window, the window is rechecked directly without a
        // test search.
        if( !Collections.disjoint( changedIDs, oldTicketIds ) )
        {
            // optimization for case: if already known id has changed then check if visible window has changed
            checkForVisibleChanges( changedIDs );
        }
        else
        {
            // check if one of the changed id is visible now
            SearchCommand command = new SearchCommand( locale, new SearchExpression[] { new PrefilteredSearchExpression( changedIDs ) } );
            // The command limits the search to the changed ids and then adds the view filter
            // conditions, so a hit means a changed ticket now matches the view; for changed ids
            // {7, 9} where only 9 matches, the size is 1 and a recheck follows.
            command.getSearchExpression().addAll( searchCommand.getSearchExpression() );
            if( engine.simpleSearch( command ).size() > 0 )
            {
                checkForVisibleChanges( changedIDs );
            }
        }
    }

    @Override
    void setTicketListState( @Nonnull TicketListState state )
    {
        // A new search phrase cancels the running search of this client and resets startTime,
        // which restarts the 30-second window for rechecks in getLimitTickets.
        if( !Objects.equals( getTicketListState().getSearchPhrase(), state.getSearchPhrase() ) )
        {
            engine.cancel( createSearchID() );
            this.startTime = System.currentTimeMillis();
        }
        super.setTicketListState( state );
        // Every state change, such as sort column, direction or window size, leads to a full
        // recheck.
        checkForVisibleChanges( null );
    }

    void stop()
    {
        this.stopped = true;
        // A canceled search makes simpleSearch return CANCEL_RESULT, so the running check sends
        // nothing.
        engine.cancel( createSearchID() );
    }

    /**
     * Check if the filter for the current ticket view requires changes in the client ticket list.<br>
     * The parameter is null if this method is called internally, for example from
     * {@link #setTicketListState(TicketListState)}, and contains the changed ids if it is called from
     * {@link #ticketChanged(Collection)}.
     *
     * @param changedIDs the changed ids or null
     */
    private void checkForVisibleChanges( @Nullable Collection<Integer> changedIDs )
    {
        // Merging the ids before dispatching lets quick successive calls collapse: the first task
        // to run drains all collected ids, and later tasks with non-null ids find the set empty
        // and return.
        if( changedIDs != null )
        {
            synchronized( collectedChangedIds )
            {
                collectedChangedIds.addAll( changedIDs );
            }
        }
        eventDispatcher.dispatchEvent( () -> {
            final HashSet<Integer> currentChangedIds;
            synchronized( collectedChangedIds )
            {
                // Internal calls (null) always run even with an empty set, because a state or
                // filter change needs a check even without changed tickets.
                if( changedIDs != null && collectedChangedIds.size() == 0 )
                {
                    return;
                }
                // Copying and clearing under the lock sends ids that arrive during this check to
                // the next dispatched task.
                currentChangedIds = new HashSet<>( collectedChangedIds );
                collectedChangedIds.clear();
            }
            POOL_COUNT.incrementAndGet();
            try
            {
                checkForVisibleChangesImpl( currentChangedIds );
            }
            catch( Throwable th )
            {
                // A failure is reported to the client as an "error" web socket event with a
                // user-friendly message and logged; nothing is rethrown, so the dispatcher keeps
                // running later checks.
                WebSocketEventHandler.getInstance().sendEvent( clientID,
                                                               () -> new WebSocketEventData( "error",
                                                                                             StringFunctions.getUserFriendlyErrorMessage( th ) ) );
                HDLogger.error( th );
            }
            finally
            {
                POOL_COUNT.decrementAndGet();
            }
        } );
    }

    private void checkForVisibleChangesImpl( @Nonnull Collection<Integer> changedIDs ) throws Exception
    {
        // The scope makes the search and the ticket reads on this pool thread run for the
        // monitored account.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            ArrayList<Integer> newTicketIds = new ArrayList<>();
            SearchCommand command = searchCommand;
            TicketListState state = getTicketListState();
            String searchPhrase = state.getSearchPhrase();
            if( StringFunctions.isEmpty( searchPhrase ) )
            {
                command = searchCommand;
            }
            else
            {
                // With a search phrase, the text search command is built first and the view filter
                // conditions are inserted at its front, so both must match.
                command = new TextSearchCommandBuilder( engine, searchPhrase ).build( locale );
                AndSearchExpression expressions = command.getSearchExpression();
                expressions.addAll( 0, searchCommand.getSearchExpression() );
                // Only when neither the filter nor the phrase yields a condition and the phrase is
                // "*" is this statusid condition added as the sole condition.
                if( (expressions.size() == 0) && "*".equals( searchPhrase ) )
                {
                    expressions.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.StartsWith, "" ) );
                }
            }
            // The fixed id lets stop and setTicketListState cancel this search.
            command.setID( createSearchID() );
            Set<Integer> result = engine.simpleSearch( command );
            // CANCEL_RESULT is a marker object compared by identity.
            if( result != IndexSearchEngine.CANCEL_RESULT )
            {
                // The flag is true when the hits reach the command's result limit; with a limit of
                // 1000 and 1000 hits the client is told the list may be incomplete.
                boolean limitExceeded = command.getResultLimit() <= result.size();
                TicketViewManager.getInstance().convertToBunIdsIfNeeded( slaveInfoEngine, result,
                                                                         accountID );
                // The count is read after convertToBunIdsIfNeeded, which receives the result set
                // itself.
                int totalSearchCount = result.size();
                int windowSize = state.getWindowSize();
                String column = state.getSortedColumn();
                // only the tickets of the current window and some extra tickets are loaded and sorted,
                // not all elements of the search result
                TicketFieldDefinition fieldDef = getFieldDefinition( column );
                List<TicketVO> ticketList = getLimitTickets( result, fieldDef );
                Comparator<TicketVO> comp = fieldDef.getComparator();
                // Ties on the column are broken by ticket id, so equal values sort the same way on
                // every check; reverseOrder is applied afterwards and reverses the tie-break too.
                comp = comp.thenComparing( ( a, b ) -> Integer.compare( a.getID(), b.getID() ) );
                if( !state.isSortedAscending() )
                {
                    comp = Collections.reverseOrder( comp );
                }
                ticketList.sort( comp );

                // The window size is read again because the state may have changed while the
                // search ran.
                windowSize = getTicketListState().getWindowSize();
                Iterator<TicketVO> it = ticketList.iterator();
                while( it.hasNext() )
                {
                    Integer id = it.next().getID();
                    // Only ids still in the result enter the window, each once, until it holds
                    // windowSize ids.
                    if( result.contains( id ) && !newTicketIds.contains( id ) )
                    {
                        newTicketIds.add( id );
                        if( newTicketIds.size() >= windowSize )
                        {
                            break;
                        }
                    }
                }
                compareTicketList( newTicketIds, changedIDs, column, totalSearchCount, limitExceeded );
            }
            else
            {
                // the search was canceled, keep the changed ids for the next check
                synchronized( collectedChangedIds )
                {
                    // No event is sent and oldTicketIds stays unchanged, so the next check diffs
                    // against the same baseline.
                    collectedChangedIds.addAll( changedIDs );
                }
            }
        }
    }

    @Nonnull
    private static TicketFieldDefinition getFieldDefinition( String column )
        throws IllegalArgumentException
    {
        // The list is loaded on first use and then reused by all monitors.
        if( FIELD_DEF == null )
        {
            FIELD_DEF = ServerPluginManager.getInstance().get( TicketFieldDefinition.class );
        }
        for( TicketFieldDefinition def : FIELD_DEF )
        {
            if( Objects.equals( column, def.getKey() ) )
            {
                return def;
            }
        }
        if( "ticketid".equals( column ) )
        {
            //prevent endless recursion
            throw new IllegalArgumentException( "Unknown Column: " + column );
        }
        // Any unknown column, including null, falls back to the ticketid definition; only a
        // missing ticketid definition throws.
        return getFieldDefinition( "ticketid" );
    }

    private static Map<Integer, String> getGroupMapping( String column, Collection<Integer> ticketIds )
    {
        TicketFieldDefinition def = getFieldDefinition( column );
        SortGroupInformation info = def.getSortGroupInformation();
        // Null means the sort column has no groups; compareTicketList passes it on to the event
        // unchanged.
        if( !info.supportsSortGroups() )
        {
            return null;
        }
        TicketReader reader = TicketManager.getReader();
        HashMap<Integer, String> result = new HashMap<>();
        for( Integer id : ticketIds )
        {
            TicketVO ticket = reader.getTicket( id );
            // Tickets the reader returns as null get no group key.
            if( ticket != null )
            {
                String key = info.getSortGroupKey( ticket );
                result.put( id, key );
            }
        }
        return result;
    }

    private void compareTicketList( ArrayList<Integer> newTicketIds, @Nonnull Collection<Integer> changedIDs,
                                    String column, int totalSearchCount, boolean limitExceeded )
    {
        // removeOffset becomes the length of the common prefix; for old [1,2,3,4] and new
        // [1,2,5,3,4] it is 2.
        int removeOffset = 0;

        int oldEnd = Math.min( oldTicketIds.size(), newTicketIds.size() );
        for( ; removeOffset < oldEnd; removeOffset++ )
        {
            Integer oldId = oldTicketIds.get( removeOffset );
            Integer newId = newTicketIds.get( removeOffset );
            if( !oldId.equals( newId ) )
            {
                break;
            }
        }

        oldEnd = oldTicketIds.size();
        int newEnd = newTicketIds.size();
        // The common suffix is stripped from both ends without crossing the prefix; in the example
        // oldEnd drops from 4 to 2 and newEnd from 5 to 3, leaving an empty removal and the
        // insertion of 5 at index 2.
        for( ; oldEnd > removeOffset && newEnd > removeOffset; oldEnd--, newEnd-- )
        {
            Integer oldId = oldTicketIds.get( oldEnd - 1 );
            Integer newId = newTicketIds.get( newEnd - 1 );
            if( !oldId.equals( newId ) )
            {
                break;
            }
        }

        // Ids in the differing part of the new window that were not in the old window count as
        // changed, together with the reported changed ids that are visible.
        HashSet<Integer> changedTicketIds = new HashSet<>();
        for( int i = removeOffset; i < newEnd; i++ )
        {
            Integer id = newTicketIds.get( i );
            if( !oldTicketIds.contains( id ) )
            {
                changedTicketIds.add( id );
            }
        }
        for( Integer id : changedIDs )
        {
            if( newTicketIds.contains( id ) )
            {
                changedTicketIds.add( id );
            }
        }

        // With an unchanged sort column only changed tickets need group keys; after a column
        // change every visible ticket needs a key.
        Map<Integer, String> sortGroupKeys = getGroupMapping( column, Objects.equals( oldSortedColumn, column ) ? changedTicketIds : newTicketIds );
        int insertOffset = removeOffset;
        int insertLength = newEnd - insertOffset;
        // The removal covers old indexes [removeOffset, oldEnd) and the insertion covers new
        // indexes [insertOffset, newEnd).
        int removeLength = oldEnd - removeOffset;

        // The changedIDs.size() test keeps internal checks, which pass an empty set, from ever
        // being dropped here.
        if( removeLength == 0 && insertLength == 0 && changedTicketIds.size() == 0 && changedIDs.size() != 0 &&
            ( sortGroupKeys == null || sortGroupKeys.size() == 0 ) )
        {
            // optimization for case: if already known id has changed but visible window has not changed
            // an internal update should be sufficient
            return;
        }

        // When both ranges are non-empty, a block that only moved is cut out of both ranges. If
        // the first inserted id sits later in the old list and the old tail from there equals the
        // start of the new range, only the ids before it are removed: old [A,B,C] and new [C,D]
        // give remove A,B at 0 and insert D at 1. In the mirror case, old [A,B] and new [D,A] give
        // remove B at 1 and insert D at 0.
        if( insertLength > 0 && removeLength > 0 )
        {
            int firstNewIdx = oldTicketIds.indexOf( newTicketIds.get( insertOffset ) );
            int firstOldIdx = newTicketIds.indexOf( oldTicketIds.get( removeOffset ) );
            if( firstNewIdx >= 0 && (firstNewIdx < firstOldIdx || firstOldIdx < 0) )
            {
                int identicalLength = oldEnd - firstNewIdx;
                if( identicalLength <= insertLength &&
                    oldTicketIds.subList( firstNewIdx, oldEnd )
                        .equals( newTicketIds.subList( removeOffset, removeOffset + identicalLength ) ) )
                {
                    removeLength -= identicalLength;
                    insertLength -= identicalLength;
                    insertOffset += identicalLength;
                }
            }
            else if( firstOldIdx >= 0 )
            {
                int identicalLength = newEnd - firstOldIdx;
                if( identicalLength <= removeLength &&
                    newTicketIds.subList( firstOldIdx, newEnd )
                        .equals( oldTicketIds.subList( insertOffset, insertOffset + identicalLength ) ) )
                {
                    removeLength -= identicalLength;
                    insertLength -= identicalLength;
                    removeOffset += identicalLength;
                }
            }
        }

        // A stopped monitor sends nothing and keeps its old baseline.
        if( stopped )
        {
            HDLogger.debug( "TicketListChanged event not send because stopped." );
            return;
        }
        // The inserted ids are passed as a subList view of newTicketIds, which becomes the new
        // baseline below.
        TicketListUpdateEvent evt =
            new TicketListUpdateEvent( removeOffset, removeLength, insertOffset,
                                       newTicketIds.subList( insertOffset, insertOffset + insertLength ),
                                       changedTicketIds, sortGroupKeys,
                                       getTicketListState(), totalSearchCount,
                                       limitExceeded, getFactory().getID() );
        updateListener.ticketListChanged( evt );
        // The baseline is replaced only after the event is sent, so every early return keeps the
        // previous window for the next diff.
        oldTicketIds = newTicketIds;
        oldSortedColumn = column;
    }

    /**
     * Get the tickets only for the current window and some extra tickets for sorting.
     * 
     * @param result the result of the current search command
     * @param fieldDef the def of the column used for sorting
     * @return the tickets
     * @throws Exception if ticket can not read or thread was interrupted
     */
    @Nonnull
    private List<TicketVO> getLimitTickets( Set<Integer> result,
                                            TicketFieldDefinition fieldDef )
        throws Exception
    {
        TicketListState state = getTicketListState();
        int windowSize = state.getWindowSize();
        // Reading stops once this many tickets are loaded; the final sort in
        // checkForVisibleChangesImpl picks the window from them.
        int maxSort = EXTRA_FETCH_SIZE + windowSize;
        String column = state.getSortedColumn();
        TicketReader reader = TicketManager.getReader();
        // A result no larger than the window is read completely, without an ordered iterator.
        if( result.size() <= windowSize )
        {
            return reader.getTickets( result );
        }
        // The read loop below gets a deadline of 2 seconds.
        long time = System.currentTimeMillis() + 2000;
        List<TicketVO> tickets = new ArrayList<>( maxSort );
        FieldSortedIteratorDefinition sortedDef = fieldDef.getSortedDefinition();
        Iterator<Integer> it;
        // The ids are walked in sort order by joining a sub search engine when the column defines
        // one; ticketid sorts the result ids directly; any other column walks the index entries of
        // its tag.
        if( sortedDef != null )
        {
            it = new JoinIndexIterator( result, engine, sortedDef.getMainColumn(),
                                        sortedDef.getSubSearchEngine(), sortedDef.getSubColumn(),
                                        state.isSortedAscending() );
        }
        else
        {
            if( "ticketid".equals( column ) )
            {
                ArrayList<Integer> list = new ArrayList<>( result );
                list.sort( state.isSortedAscending() ? Comparator.naturalOrder() : Comparator.reverseOrder() );
                it = list.iterator();
            }
            else
            {
                SearchTag tag = engine.getTag( column );
                boolean forward = state.isSortedAscending();
                // If the column has no tag, the walk follows lastchanged, newest first, and
                // maxSort grows to at least 10000, for example 10000 instead of 150 for a window
                // of 50, because this order does not match the column comparator used for the
                // final sort.
                if( tag == null )
                {
                    tag = engine.getTag( "lastchanged" );
                    maxSort = Math.max( 10000, EXTRA_FETCH_SIZE + windowSize );
                    forward = false;
                }
                it = new EntrySetSortedIterator( engine.createEntryIterator( tag, forward ), forward );
            }
        }
        // contains all ticket ids of the result that were already processed
        HashSet<Integer> newResult = new HashSet<>();
        // Null tickets and tickets denied to the account are skipped; the list is synchronized
        // because this may run on pool threads.
        Consumer<Integer> addTicket = ticketId -> {
            try
            {
                TicketVO ticket = reader.getTicket( ticketId );
                if( ticket != null )
                {
                    synchronized( tickets )
                    {
                        tickets.add( ticket );
                    }
                }
            }
            catch( AccessDeniedException e )
            {
                // ignore
            }
        };
        AtomicInteger threadCount = new AtomicInteger();
        boolean isFirstShow = oldTicketIds.size() == 0;
        while( true )
        {
            if( it.hasNext() )
            {
                Integer id = it.next();
                if( result.contains( id ) )
                {
                    if( newResult.add( id ) )
                    {
                        // On first display, up to two reads per call run on the pool, and only
                        // while fewer tasks than the pool's parallelism of 4 are running; every
                        // other read runs inline.
                        if( isFirstShow && (threadCount.get() < 2) && (POOL_COUNT.get() < POOL.getParallelism()) )
                        {
                            // only two threads per ticket view are used and not more than pool size
                            threadCount.getAndIncrement();
                            POOL_COUNT.incrementAndGet();
                            POOL.execute( () -> {
                                try( UserAccountScope scope = UserAccountScope.create( accountID ) )
                                {
                                    addTicket.accept( id );
                                }
                                finally
                                {
                                    threadCount.getAndDecrement();
                                    POOL_COUNT.decrementAndGet();
                                }
                            } );
                        }
                        else
                        {
                            addTicket.accept( id );
                        }
                    }
                }
            }
            // The loop ends when the iterator is exhausted, maxSort tickets are loaded or the
            // deadline passes; reads still running on the pool may not be counted yet.
            if( !it.hasNext() ||
                (tickets.size() >= maxSort) ||
                (System.currentTimeMillis() >= time) )
            {
                break;
            }
        }
        // If the iterator is exhausted but fewer than windowSize tickets were found and
        // unprocessed result ids remain, ids are read in numeric order in the sort direction.
        // Ascending, count starts at 0 and windowSize + 1 ids are read; descending with window 50
        // and 20 tickets, count starts at 20 and 31 ids are read.
        if( !it.hasNext() && !stopped && tickets.size() < windowSize && (result.size() > newResult.size()) )
        {
            // fallback if the iterator has not delivered enough tickets: read the not yet processed ids of the result
            ArrayList<Integer> list = new ArrayList<>( result );
            boolean forward = state.isSortedAscending();
            list.sort( forward ? Comparator.naturalOrder() : Comparator.reverseOrder() );
            int count = forward ? 0 : tickets.size();
            for( Integer id : list )
            {
                if( newResult.add( id ) )
                {
                    addTicket.accept( id );
                    if( count++ >= windowSize )
                    {
                        break;
                    }
                }
            }
        }
        // wait for all threads to finish
        while( threadCount.get() > 0 )
        {
            // Waiting here ensures every pool read has added its ticket before the list is
            // returned and sorted.
            Thread.sleep( 10 );
        }
        if( it.hasNext() && !stopped )
        {
            // At this point a size below maxSort means the 2-second deadline ended the loop; the
            // value is captured for the background task's recheck decision.
            int ticketSize = tickets.size();
            int maxSortCopy = maxSort;
            POOL_COUNT.incrementAndGet();
            POOL.execute( () -> {
                // post processing: read further tickets of the result so that they are loaded for later requests
                try
                {
                    long laterTime = System.currentTimeMillis() + 2000;
                    try( UserAccountScope scope = UserAccountScope.create( accountID ) )
                    {
                        // Reading continues until 100 + 2 * windowSize ids are processed or 2 more
                        // seconds pass, sharing the iterator and newResult with the finished loop
                        // above.
                        while( it.hasNext() &&
                               (100 + 2 * windowSize) > newResult.size() &&
                               System.currentTimeMillis() < laterTime )
                        {
                            Integer nextId = it.next();
                            if( result.contains( nextId ) )
                            {
                                if( newResult.add( nextId ) )
                                {
                                    try
                                    {
                                        reader.getTicket( nextId );
                                    }
                                    catch( AccessDeniedException e )
                                    {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                    // Rechecks only happen within 30 seconds of startTime, which bounds the chain
                    // of repeated checks after each search phrase change.
                    if( ticketSize < maxSortCopy && (startTime + 30000 > System.currentTimeMillis()) )
                    {
                        // not enough tickets were found in time, check the visible tickets again
                        checkForVisibleChanges( null );
                    }
                }
                finally
                {
                    POOL_COUNT.decrementAndGet();
                }
            } );
        }
        return tickets;
    }

    @Nonnull
    private SearchID createSearchID()
    {
        // Every search of this client uses the same id, so a cancel reaches whichever search is
        // running.
        return new SearchID( "ticketview" + clientID );
    }

    SearchCommand getSearchCommand()
    {
        return searchCommand;
    }
}
