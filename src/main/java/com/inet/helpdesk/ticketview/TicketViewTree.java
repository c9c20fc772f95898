package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.core.ticketview.ViewUpdateListener;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultListener;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ticket views of one account, shared by all clients of the account: the view factories, the tree
 * of view states with their ticket counts, the listeners of the clients and the change monitor of the
 * ticket list of each client.
 * <p>
 * The counts are computed again when the result of a view may have changed: the search engine tells
 * this per view, and {@link TicketViewManagerImpl} calls {@link #onPossibleChange()} for changes that the
 * views' searches do not see. The clients' listeners then get the changed states, or the whole tree if
 * views were added, removed or renamed.
 */
class TicketViewTree
{

    /**
     * Tickets with these status IDs are unread, the same condition the sub view groupings count with.
     */
    private static final SearchCondition                                   UNREAD         =
        new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN, new Object[] { 100, 101 } );

    /**
     * The search engine cannot remove a listener, so there is one listener per account and view, kept for
     * all trees of the account; it reaches the account's current tree through {@link #ACTIVE_TREES}.
     */
    private static final Map<String, SearchResultListener<Integer>>        VIEW_LISTENERS = new ConcurrentHashMap<>();

    /**
     * One current tree per account. The constructor makes a new tree replace the older one, and
     * view listeners look the tree up here on every event.
     */
    private static final Map<GUID, TicketViewTree>                          ACTIVE_TREES   = new ConcurrentHashMap<>();

    private final GUID                                                     accountID;

    private final Locale                                                   locale;

    /**
     * Replaced whole under the lock, never changed in place. A reader that took the reference
     * under the lock can iterate it outside the lock.
     */
    private List<TicketViewFactory>                                        factories      = Collections.emptyList();

    private List<TicketViewVisibility>                                     visibilities   = Collections.emptyList();

    /**
     * Keeps the order in which clients joined, which is the order listeners are called in.
     */
    private final Map<String, ViewUpdateListener>                          listeners      = new LinkedHashMap<>();

    private final Map<String, BaseTicketListChangeMonitor>                 monitors       = new HashMap<>();

    /**
     * The root states last sent to the clients, null until a client asks for them.
     */
    private List<TicketViewState>                                          states;

    /**
     * True from queueing an update on the pool until that task starts.
     */
    private boolean                                                        updatePending;

    /**
     * Never cleared; a dropped tree stays dropped, and the account needs a new tree.
     */
    private boolean                                                        disposed;

    /**
     * @param accountID the account the views belong to
     */
    TicketViewTree( @Nonnull GUID accountID )
    {
        this.accountID = accountID;
        // Taken from the creating thread and used for the searches of every client of this tree.
        this.locale = ClientLocale.getThreadLocale();
        ACTIVE_TREES.put( accountID, this );
    }

    /**
     * @return the account the views belong to
     */
    @Nonnull
    GUID getAccountID()
    {
        return accountID;
    }

    /**
     * Sets the views and their visibility. Clients that already have the tree get the new tree, and the
     * ticket lists use the new definition of their view. Empty lists drop the tree, as for a removed
     * account.
     *
     * @param factories the views in the order of their source
     * @param visibilities the visible and hidden views, null for none; their order is the order of the tree
     */
    void setFactories( @Nonnull List<TicketViewFactory> factories, @Nullable List<TicketViewVisibility> visibilities )
    {
        List<BaseTicketListChangeMonitor> monitorList;
        boolean hasStates;
        synchronized( this )
        {
            // Copies, so later changes to the caller's lists do not reach the tree.
            this.factories = new ArrayList<>( factories );
            this.visibilities = visibilities == null ? Collections.emptyList() : new ArrayList<>( visibilities );
            if( factories.isEmpty() )
            {
                // dispose needs the lock, which this thread already holds.
                dispose();
                return;
            }
            // Copied under the lock; the monitors are updated outside it.
            monitorList = new ArrayList<>( monitors.values() );
            hasStates = states != null;
        }
        for( BaseTicketListChangeMonitor monitor : monitorList )
        {
            TicketViewSearchCommandFactory old = monitor.getFactory();
            // A monitor without a search, or whose view is gone, keeps its factory.
            TicketViewSearchCommandFactory factory = old == null ? null : getTicketViewSearchFactory( old.getID() );
            if( factory != null )
            {
                monitor.updateFactory( factory );
            }
        }
        // Without states no client has the tree yet; getStates builds it when asked.
        if( hasStates )
        {
            // Runs on the calling thread, not on the pool.
            update();
        }
    }

    /**
     * Get the tree of the views for a client; the client is added to the clients of the tree.
     *
     * @param clientID the client
     * @return the root states, each with its sub views
     */
    @Nonnull
    Collection<TicketViewState> getStates( @Nonnull String clientID )
    {
        synchronized( this )
        {
            // A placeholder that ignores events, so the client counts in removeClient. putIfAbsent
            // keeps a listener already set by putViewUpdateListener.
            listeners.putIfAbsent( clientID, new ViewUpdateListener()
            {
                @Override
                public void viewContentChanged( TicketViewState view )
                {
                }

                @Override
                public void viewStructureChanged( Collection<TicketViewState> views )
                {
                }
            } );
            if( states != null )
            {
                return states;
            }
        }
        // Built outside the lock because it runs searches. Two callers may both build; the first
        // stored tree wins, and both return it.
        List<TicketViewState> newStates = createStates();
        synchronized( this )
        {
            if( states == null )
            {
                states = newStates;
            }
            return states;
        }
    }

    /**
     * Set the listener of a client, replacing the one it had.
     *
     * @param clientID the client
     * @param listener the listener
     */
    synchronized void putViewUpdateListener( @Nonnull String clientID, @Nonnull ViewUpdateListener listener )
    {
        listeners.put( clientID, listener );
    }

    /**
     * Remove a client with its listener and its ticket list.
     *
     * @param clientID the client
     * @return true if the tree has no client left and was dropped
     */
    boolean removeClient( @Nonnull String clientID )
    {
        // Stopped before this lock is taken.
        unregisterTicketList( clientID );
        synchronized( this )
        {
            listeners.remove( clientID );
            // Dropped only when no listener and no ticket list remain.
            if( listeners.isEmpty() && monitors.isEmpty() )
            {
                dispose();
                return true;
            }
            return false;
        }
    }

    /**
     * Start watching the ticket list of a client. A view that cannot be found gets a monitor without a
     * search, so the list of the client gets no updates.
     *
     * @param clientID the client
     * @param updateListener the listener of the list, it names the view
     * @param state the state of the list
     */
    void registerTicketList( @Nonnull String clientID, TicketListUpdateListener updateListener, TicketListState state )
    {
        // The client's previous list is stopped first, so each client has at most one monitor.
        unregisterTicketList( clientID );
        TicketViewSearchCommandFactory factory = getTicketViewSearchFactory( updateListener.getViewID() );
        BaseTicketListChangeMonitor monitor;
        if( factory == null )
        {
            // Holds only the state; stop() passes it by because it is not a
            // TicketListChangeMonitor.
            monitor = new BaseTicketListChangeMonitor( state, null );
        }
        else
        {
            TicketReader reader = TicketManager.getReader();
            TicketListChangeMonitor listMonitor = new TicketListChangeMonitor( clientID, updateListener, state, factory,
                                                                               reader.getSearchEngine(), reader.getSlaveInfoEngine() );
            TicketViewTicketEventListener.getInstance().register( listMonitor );
            monitor = listMonitor;
        }
        synchronized( this )
        {
            monitors.put( clientID, monitor );
        }
    }

    /**
     * Stop watching the ticket list of a client.
     *
     * @param clientID the client
     */
    void unregisterTicketList( @Nonnull String clientID )
    {
        BaseTicketListChangeMonitor monitor;
        synchronized( this )
        {
            monitor = monitors.remove( clientID );
        }
        stop( monitor );
    }

    /**
     * Set the state of the ticket list of a client, e.g. a new search phrase or sort order.
     *
     * @param clientID the client
     * @param state the new state
     */
    void setTicketListState( @Nonnull String clientID, @Nonnull TicketListState state )
    {
        BaseTicketListChangeMonitor monitor = getChangeMonitor( clientID );
        if( monitor != null )
        {
            monitor.setTicketListState( state );
        }
    }

    /**
     * @param clientID the client
     * @return the monitor of the ticket list of the client, null if it has none
     */
    @Nullable
    synchronized BaseTicketListChangeMonitor getChangeMonitor( @Nonnull String clientID )
    {
        return monitors.get( clientID );
    }

    /**
     * The tickets of the views may have changed: the counts are computed again on the common pool and the
     * clients get the changes. Calls that come while this is pending are merged into it.
     */
    void onPossibleChange()
    {
        synchronized( this )
        {
            // Skipped if no client has the tree yet, the tree is dropped, or an update is already
            // queued.
            if( disposed || states == null || updatePending )
            {
                return;
            }
            updatePending = true;
        }
        ForkJoinPool.commonPool().execute( () -> {
            synchronized( this )
            {
                // Cleared before computing, so a change that comes during update queues a new run
                // instead of being lost.
                updatePending = false;
            }
            update();
        } );
    }

    /**
     * The sub views of a grouping may have changed; only matters if a visible view uses the grouping.
     *
     * @param grouping the grouping
     */
    void onPossibleChange( @Nonnull SubViewGroupingDefinition grouping )
    {
        for( TicketViewFactory factory : getVisibleFactories() )
        {
            // Hidden views do not count; one matching view is enough.
            if( grouping.equals( factory.getSubViewGrouping() ) )
            {
                onPossibleChange();
                return;
            }
        }
    }

    /**
     * Find the search command factory of a view: a view of the tree, or a sub view with an ID of the form
     * "viewID.subID" that the grouping of the view creates.
     *
     * @param id the ID of the view
     * @return the factory, null if there is no such view
     */
    @Nullable
    TicketViewSearchCommandFactory getTicketViewSearchFactory( @Nonnull String id )
    {
        List<TicketViewFactory> all;
        synchronized( this )
        {
            all = factories;
        }
        for( TicketViewFactory factory : all )
        {
            // An exact match comes first, so a view whose own ID holds a dot is found directly.
            if( id.equals( factory.getID() ) )
            {
                return factory;
            }
        }
        int idx = id.indexOf( '.' );
        // Only the first dot splits: "inbox.a.b" has parent "inbox" and sub ID "a.b". No dot, or a
        // leading dot, gives null.
        if( idx <= 0 )
        {
            return null;
        }
        String parentID = id.substring( 0, idx );
        for( TicketViewFactory factory : all )
        {
            if( parentID.equals( factory.getID() ) )
            {
                SubViewGroupingDefinition grouping = factory.getSubViewGrouping();
                return grouping == null ? null : grouping.getSearchCommandFactory( factory, id, id.substring( idx + 1 ) );
            }
        }
        return null;
    }

    /**
     * Compute the tree again and send the changes to the clients.
     */
    private void update()
    {
        // Computed outside the lock because it runs searches.
        List<TicketViewState> newStates = createStates();
        List<TicketViewState> oldStates;
        List<ViewUpdateListener> listenerList;
        synchronized( this )
        {
            // The tree was dropped meanwhile, so the new states are thrown away.
            if( disposed )
            {
                return;
            }
            oldStates = states;
            states = newStates;
            listenerList = new ArrayList<>( listeners.values() );
        }
        List<TicketViewState> changed = new ArrayList<>();
        // The first tree, or any structural difference, sends the whole tree; otherwise only the
        // changed states are sent.
        boolean structureChanged = oldStates == null || !collectChanges( oldStates, newStates, changed );
        for( ViewUpdateListener listener : listenerList )
        {
            // A failing listener is logged and the others still get the change.
            try
            {
                if( structureChanged )
                {
                    listener.viewStructureChanged( newStates );
                }
                else
                {
                    for( TicketViewState state : changed )
                    {
                        listener.viewContentChanged( state );
                    }
                }
            }
            catch( Throwable th )
            {
                HDLogger.error( th );
            }
        }
    }

    /**
     * Compare two trees of states.
     *
     * @param oldStates the states before
     * @param newStates the states now
     * @param changed receives the states whose counts changed
     * @return false if the structure changed: other views or sub views, or another name, description or
     *         icon
     */
    private static boolean collectChanges( List<TicketViewState> oldStates, List<TicketViewState> newStates,
                                           List<TicketViewState> changed )
    {
        // Compared by position, so views that are only reordered count as a change of structure.
        if( oldStates.size() != newStates.size() )
        {
            return false;
        }
        for( int i = 0; i < newStates.size(); i++ )
        {
            TicketViewState oldState = oldStates.get( i );
            TicketViewState newState = newStates.get( i );
            if( !Objects.equals( oldState.getID(), newState.getID() )
                || !Objects.equals( oldState.getDisplayName(), newState.getDisplayName() )
                || !Objects.equals( oldState.getDescription(), newState.getDescription() )
                || !Objects.equals( oldState.getIconKey(), newState.getIconKey() ) )
            {
                return false;
            }
            if( newState.hasChanges( oldState ) )
            {
                changed.add( newState );
            }
            if( !collectChanges( oldState, newState, changed ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the views to show, in the order of the visibilities; views without a visibility follow in
     *         the order of their source
     */
    private List<TicketViewFactory> getVisibleFactories()
    {
        List<TicketViewFactory> all;
        List<TicketViewVisibility> vis;
        synchronized( this )
        {
            all = factories;
            vis = visibilities;
        }
        // Keeps source order. putIfAbsent makes the first factory win for a duplicate ID.
        Map<String, TicketViewFactory> byID = new LinkedHashMap<>();
        for( TicketViewFactory factory : all )
        {
            byID.putIfAbsent( factory.getID(), factory );
        }
        List<TicketViewFactory> result = new ArrayList<>();
        for( TicketViewVisibility visibility : vis )
        {
            // Removed so each view is placed at most once: a hidden view leaves the map and is not
            // added back. A visibility whose ID has no view is ignored.
            TicketViewFactory factory = byID.remove( visibility.getId() );
            if( factory != null && visibility.isVisible() )
            {
                result.add( factory );
            }
        }
        // Views that no visibility names are shown, after the named ones.
        result.addAll( byID.values() );
        return result;
    }

    /**
     * Search the tickets of every visible view and build the tree of states. A custom view whose parent is
     * in the tree goes below its parent.
     *
     * @return the root states
     */
    private List<TicketViewState> createStates()
    {
        TicketReader reader = TicketManager.getReader();
        IndexSearchEngine<Integer> engine = reader.getSearchEngine();
        IndexSearchEngine<SlaveInfo> slaveInfoEngine = reader.getSlaveInfoEngine();
        List<TicketViewState> roots = new ArrayList<>();
        List<CustomTicketViewFactory> children = new ArrayList<>();
        Map<String, TicketViewState> byID = new HashMap<>();
        // The searches run within the scope of this tree's account, which is closed when the tree
        // is built.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            for( TicketViewFactory factory : getVisibleFactories() )
            {
                // Custom views with a parent wait until all roots are built, so a parent that
                // comes later in the order is still found.
                if( factory instanceof CustomTicketViewFactory && ((CustomTicketViewFactory)factory).getCustomView().getParentID() != null )
                {
                    children.add( (CustomTicketViewFactory)factory );
                    continue;
                }
                TicketViewState state = createState( factory, null, engine, slaveInfoEngine );
                if( state != null )
                {
                    roots.add( state );
                    // Sub view IDs are collected too, so a custom view can go below a sub view.
                    collectIDs( state, byID );
                }
            }
            for( CustomTicketViewFactory factory : children )
            {
                // Child custom views are not put into byID. So a custom view whose parent is
                // hidden, missing or itself a child becomes a root.
                TicketViewState parent = byID.get( factory.getCustomView().getParentID() );
                TicketViewState state = createState( factory, parent, engine, slaveInfoEngine );
                if( state != null )
                {
                    if( parent != null )
                    {
                        parent.add( state );
                    }
                    else
                    {
                        roots.add( state );
                    }
                }
            }
        }
        return roots;
    }

    private static void collectIDs( TicketViewState state, Map<String, TicketViewState> byID )
    {
        // The first state with an ID wins.
        byID.putIfAbsent( state.getID(), state );
        for( TicketViewState child : state )
        {
            collectIDs( child, byID );
        }
    }

    /**
     * Count the tickets of a view and add its sub views.
     *
     * @return the state, null if the user has no access to the view or its search fails
     */
    @Nullable
    private TicketViewState createState( TicketViewFactory factory, @Nullable TicketViewState parent,
                                         IndexSearchEngine<Integer> engine, @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine )
    {
        try
        {
            SearchCommand command = factory.createSearchCommand( accountID, locale, engine );
            if( command == null )
            {
                // Null is how a factory says the user has no access to the view.
                return null;
            }
            // Registered once per account and view; later calls find the listener already there.
            watch( factory.getID(), command, engine );
            // The counts stop at NODE_LIMIT.
            command.setResultLimit( TicketViewFactory.NODE_LIMIT );
            Set<Integer> result = engine.simpleSearch( command );
            TicketViewManager manager = TicketViewManager.getInstance();
            // The set is used afterwards, so the conversion works on the set itself.
            manager.convertToBunIdsIfNeeded( slaveInfoEngine, result, accountID );

            // A second command is built rather than changing the first, because UNREAD is added to
            // its expression.
            SearchCommand unreadCommand = factory.createSearchCommand( accountID, locale, engine );
            unreadCommand.getSearchExpression().add( UNREAD );
            unreadCommand.setResultLimit( TicketViewFactory.NODE_LIMIT );
            Set<Integer> unreadResult = engine.simpleSearch( unreadCommand );
            manager.convertToBunIdsIfNeeded( slaveInfoEngine, unreadResult, accountID );

            // A root state gets the metadata version of its factory; a child state gets its
            // parent.
            TicketViewState state = parent == null
                ? new TicketViewState( factory.getID(), result.size(), unreadResult.size(), factory, factory.getMetaDataVersion() )
                : new TicketViewState( factory.getID(), result.size(), unreadResult.size(), factory, parent );
            SubViewGroupingDefinition grouping = factory.getSubViewGrouping();
            if( grouping != null )
            {
                // the groupings take the tickets they have counted out of the sets
                grouping.appendSubViewStates( state, factory, accountID, new HashSet<>( result ), new HashSet<>( unreadResult ), engine,
                                              slaveInfoEngine );
            }
            return state;
        }
        catch( Throwable th )
        {
            // one broken view must not break the whole tree
            HDLogger.error( th );
            return null;
        }
    }

    /**
     * Let the search engine tell when the result of the view may have changed.
     */
    private void watch( String viewID, SearchCommand command, IndexSearchEngine<Integer> engine )
    {
        GUID account = accountID;
        // The key is account + "|" + viewID. The first caller's search is cloned and kept for
        // good.
        VIEW_LISTENERS.computeIfAbsent( account + "|" + viewID, key -> {
            SearchResultListener<Integer> listener = new SearchResultListener<Integer>( command.clone() )
            {
                @Override
                protected void onPossibleChange()
                {
                    // Looked up at event time, so the account's current tree gets the change;
                    // after dispose there is none.
                    TicketViewTree tree = ACTIVE_TREES.get( account );
                    if( tree != null )
                    {
                        tree.onPossibleChange();
                    }
                }
            };
            engine.addSearchResultListener( listener );
            return listener;
        } );
    }

    /**
     * Drop the tree: its ticket lists are no longer watched and it gets no more changes.
     */
    private synchronized void dispose()
    {
        // After this, update and onPossibleChange do nothing.
        disposed = true;
        // Removes the entry only if it is still this tree, so a newer tree of the account stays.
        ACTIVE_TREES.remove( accountID, this );
        for( BaseTicketListChangeMonitor monitor : monitors.values() )
        {
            stop( monitor );
        }
        monitors.clear();
        states = null;
    }

    private static void stop( @Nullable BaseTicketListChangeMonitor monitor )
    {
        // Null and monitors without a search have nothing to stop.
        if( monitor instanceof TicketListChangeMonitor )
        {
            TicketListChangeMonitor listMonitor = (TicketListChangeMonitor)monitor;
            TicketViewTicketEventListener.getInstance().unregister( listMonitor );
            listMonitor.stop();
        }
    }
}
