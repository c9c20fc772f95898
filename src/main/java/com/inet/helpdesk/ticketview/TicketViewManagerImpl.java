/*
 * Keeps one TicketViewTree per user account in the clients map and lets client sessions of that
 * account share it. The tree is built lazily by findViewsForCurrentUser, which gives it factories
 * for group views from the global cache, the user's personal views stored as JSON in a user field,
 * and plugin standard views, plus visibility settings. Every tree lookup goes through the current
 * thread's user account, and all access to the map synchronizes on the map itself. Edits to views
 * or visibilities are first saved to user data or the global cache, then the affected trees
 * rebuild their factories through notifyTreeChanges. A search listener registered once in the
 * background forwards possible changes in bundle-slave tickets to every tree.
 */
package com.inet.helpdesk.ticketview;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.core.ticketview.ViewUpdateListener;
import com.inet.helpdesk.ticketmanager.search.SearchTagBundleSlave;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation for {@link TicketViewManager}
 *
 */
public class TicketViewManagerImpl implements TicketViewManager
{
    /**
     * The value for the hide reminder option.
     */
    public static final ConfigValue<Boolean> OPTION_HIDE_REMINDER =
                                                                   new ConfigValue<Boolean>(HDConfigKeys.CLIENT_START_OPTION)
                                                                   {
                                                                       /**
                                                                        * {@inheritDoc}
                                                                        */
                                                                       @Override
                                                                       protected void setValue( String strValue )
                                                                               throws IllegalArgumentException
                                                                        {
                                                                           // The value is read before the parent parses the new
                                                                           // string so that a real change can be detected.
                                                                           // Every tree is rebuilt only when the value differs
                                                                           // and the plugin manager is in INIT state.
                                                                           Boolean oldValue = get();

                                                                           super.setValue( strValue );
                                                                           Boolean newValue = get();
                                                                           if( !Objects.equals( oldValue, newValue )
                                                                                   && ServerPluginManager.getInstance()
                                                                                                         .getState() == ServerPluginManager.ServerPluginManagerState.INIT )
                                                                           {
                                                                               ( (TicketViewManagerImpl)TicketViewManager.getInstance() ).notifyAllTreeChanges();
                                                                           }
                                                                       }

                                                                       /**
                                                                        * {@inheritDoc}
                                                                        */
                                                                       @Override
                                                                       protected Boolean convert( String strValue )
                                                                               throws IllegalArgumentException
                                                                       {
                                                                           // The parent conversion yields an Integer of
                                                                           // combined option bits, and the flag is true when
                                                                           // bit 0x20000000 is set; for example 0x20000005
                                                                           // gives true and 0x5 gives false.
                                                                           int options =
                                                                                       ( (Integer)super.convert( strValue ) ).intValue();
                                                                           return ( options & 0x20000000 ) == 0x20000000;
                                                                       }
                                                                   };

    /**
     * Trees are keyed by account ID, so several client IDs of one account share one tree. The map
     * also serves as the lock for tree registration and for setting isInit.
     */
    private Map<GUID, TicketViewTree> clients = new HashMap<>();

    private boolean isInit;

    /**
     * Registers the search listener at most once. The first check skips locking once setup is
     * done; the second check under the lock lets only one caller set isInit and go on.
     */
    private void init()
    {
        if( isInit )
        {
            return;
        }

        synchronized( clients )
        {
            // check again
            if( isInit )
            {
                return;
            }
            isInit = true;
        }

        // Registration runs on the common pool, so callers of registerTicketViews don't wait for
        // the search engine. Until the task has run, no possible-change notifications reach the
        // trees.
        ForkJoinPool.commonPool().execute( () -> {
            IndexSearchEngine<Integer> eng = TicketManager.getReader().getSearchEngine();

            // The listener watches tickets whose bundleslave tag equals SearchTagBundleSlave.TRUE.
            SearchCommand command = new SearchCommand( "bundleslave",
                                                       SearchCondition.SearchTermOperator.Equals,
                                                       SearchTagBundleSlave.TRUE );
            eng.addSearchResultListener( new SearchResultListener<Integer>( command )
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected void onPossibleChange()
                {
                    // The map lock is held while each tree handles the notification, so other
                    // threads wait during that time to register or unregister trees.
                    synchronized( clients )
                    {
                        for( TicketViewTree tree : clients.values() )
                        {
                            tree.onPossibleChange();
                        }
                    }
                }
            } );
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Collection<TicketViewState> registerTicketViews( @Nonnull String clientID )
    {
        // Starts the background listener on first use, then creates or reuses the current
        // account's tree and returns its view states for this client.
        init();
        return findViewsForCurrentUser( clientID ).getStates( clientID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterTicketViews( @Nonnull String clientID )
    {
        synchronized( clients )
        {
            // The client ID is removed from every tree, because the call doesn't say which account
            // it belonged to. A tree leaves the map when removeClient returns true.
            for( Iterator<TicketViewTree> it = clients.values().iterator(); it.hasNext(); )
            {
                TicketViewTree tree = it.next();
                if( tree.removeClient( clientID ) )
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addViewUpdateListener( String clientID, ViewUpdateListener viewUpdateListener )
    {
        // This may create the account's tree if no earlier call did, before the listener is stored
        // under this client ID.
        findViewsForCurrentUser( clientID ).putViewUpdateListener( clientID, viewUpdateListener );
    }

    /**
     * Throws AccessDeniedException when no account is bound to the current thread. The tree is
     * created under the lock, so two concurrent first requests of one account build a single tree.
     */
    private TicketViewTree findViewsForCurrentUser( @Nonnull String clientID ) throws IllegalStateException
    {
        UserManager userManager = UserManager.getInstance();
        GUID accountID = userManager.getCurrentUserAccountID();
        if( accountID == null )
        {
            throw new AccessDeniedException();
        }
        TicketViewTree tree;

        synchronized( clients )
        {
            tree = clients.get( accountID );
            if( tree == null )
            {
                tree = new TicketViewTree( accountID );
                UserAccount userAccount = userManager.getUserAccount( accountID );
                // Factories and visibilities are set before the tree is put into the map, so other
                // threads can't find a tree that has none.
                tree.setFactories( getViewFactories( tree, userAccount ), getViewVisibilities( userAccount ) );
                // The creating client is registered at once with a listener that ignores both
                // callbacks; a later addViewUpdateListener for the same client ID passes its own
                // listener to putViewUpdateListener.
                tree.putViewUpdateListener( clientID, new ViewUpdateListener()
                {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void viewContentChanged( TicketViewState ticketViewState )
                    {
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void viewStructureChanged( Collection<TicketViewState> ticketViewStates )
                    {
                    }
                } );
                clients.put( accountID, tree );
            }
        }
        return tree;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerTicketList( @Nonnull String clientID,
                                    TicketListUpdateListener updateListener,
                                    TicketListState state )
    {
        findViewsForCurrentUser( clientID ).registerTicketList( clientID, updateListener, state );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterTicketList( String clientID )
    {
        // Like the other list methods, this finds or creates the caller's tree first, so calling
        // it without a logged-in user throws AccessDeniedException.
        findViewsForCurrentUser( clientID ).unregisterTicketList( clientID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTicketListState( String clientID, TicketListState state )
    {
        findViewsForCurrentUser( clientID ).setTicketListState( clientID, state );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Predicate<Integer> getTicketCondition( @Nonnull String clientID )
    {
        // Builds a membership test for the list this client shows, without its free-text phrases
        // and with a resource restriction added. Only a TicketListChangeMonitor carries a search
        // command; any other monitor, or none, yields a predicate that rejects every ID.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        TicketViewTree tree = findViewsForCurrentUser( clientID );
        BaseTicketListChangeMonitor changeMonitor = tree.getChangeMonitor( clientID );
        if( changeMonitor instanceof TicketListChangeMonitor )
        {
            // The command is cloned so that removing phrases and adding conditions leaves the
            // monitor's own command untouched. The ID that includes the client ID names this
            // search separately.
            SearchCommand command = ( (TicketListChangeMonitor)changeMonitor ).getSearchCommand().clone();
            command.setID( new SearchID( "suggestions" + clientID ) );

            // Phrase expressions are dropped, so the test matches on structured criteria only; for
            // example a list filtered by a status plus typed text accepts every ticket of that
            // status.
            for( Iterator<SearchExpression> it = command.getSearchExpression().iterator(); it.hasNext(); )
            {
                SearchExpression searchExpression = it.next();
                if( searchExpression.getType() == SearchExpression.Type.Phrase )
                {
                    it.remove();
                }

            }

            // without resource read permission restrict to own tickets or tickets of own resources
            if( !SystemPermissionChecker.hasAnyPermission( userAccount,
                                                           new Permission[]
                                                           { HdPermissions.TICKET_RESOURCES_READ } ) )
            {
                // With no resources only the ownerid condition is added; with resources only the
                // resourceid IN condition is added, so tickets owned by the user under other
                // resources don't match then.
                GUID accountID = userAccount.getID();
                HashSet<GUID> resources = ResourceSubViewGrouping.getResourceIDs( accountID );
                if( resources.size() == 0 )
                {
                    command.getSearchExpression()
                           .add( new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.Equals,
                                                      accountID.toString() ) );
                }
                else
                {
                    command.getSearchExpression()
                           .add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN,
                                                      resources ) );
                }
            }

            // An empty expression list means no restriction, so every ID passes without a search
            // being run.
            if( command.getSearchExpression().size() == 0 )
            {
                return t -> true;
            }

            // The search runs on the first call to test and its result set is kept for the
            // predicate's lifetime, so ticket changes after that first call are not reflected.
            return new Predicate<Integer>()
            {
                private Set<Integer> ticketIDs;

                @Override
                public boolean test( Integer id )
                {
                    if( ticketIDs == null )
                    {
                        ticketIDs = TicketManager.getReader().getSearchEngine().simpleSearch( command );
                    }
                    return ticketIDs.contains( id );
                }
            };
        }
        return t -> false;
    }

    /**
     * The result holds group views from the global cache first, then the user's personal views,
     * then the plugin standard views.
     */
    private List<TicketViewFactory> getViewFactories( TicketViewTree tree, @Nonnull UserAccount userAccount )
    {
        List<TicketViewFactory> result = new ArrayList<>();
        GUID accountID = tree.getAccountID();

        // groups
        UserGroupManager groupManager = UserGroupManager.getInstance();
        Set<UserGroupInfo> groups = groupManager.getGroupsForUser( accountID );
        TicketViewDefGlobalCache.addViewsForGroups( groups, result, tree );

        // personal views
        addViewDefinitions( loadViewsOfUser( userAccount ), result, tree );

        // standard views
        result.addAll( ServerPluginManager.getInstance().get( TicketViewFactory.class ) );
        return result;
    }

    /**
     * Personal views are a JSON array in the TICKET_VIEW_USERFIELD user field. An empty field or
     * unparsable JSON gives a new empty list, with the parse error logged, so callers can still
     * add to the list and save it.
     */
    private static ArrayList<CustomTicketViewDefinition> loadViewsOfUser( UserAccount userAccount )
    {
        String viewStr = userAccount.getValue( TICKET_VIEW_USERFIELD );
        if( !StringFunctions.isEmpty( viewStr ) )
        {
            try
            {
                return new Json().fromJson( viewStr, new JsonParameterizedType( ArrayList.class,
                                                                                new Type[] { CustomTicketViewDefinition.class } ),
                                            new HashMap<>() );
            }
            catch( JsonException ex )
            {
                HDLogger.error( ex );
            }
        }
        return new ArrayList<>();
    }

    /**
     * Replaces the whole personal view field with the JSON of data, so callers load the list,
     * change it, then save it back.
     */
    private static void saveToUser( GUID accountID, ArrayList<CustomTicketViewDefinition> data )
    {
        MutableUserData userData = new MutableUserData();
        userData.put( TICKET_VIEW_USERFIELD, new Json().toJson( data ) );
        UserManager.getInstance().updateUserData( accountID, userData );
    }

    private static void addViewDefinitions( List<CustomTicketViewDefinition> views,
                                            @Nonnull List<TicketViewFactory> result,
                                            TicketViewTree tree )
    {
        // Factories are built inside a UserAccountScope for the tree's account. This matters when
        // notifyAllTreeChanges rebuilds trees of accounts other than the calling thread's.
        try( UserAccountScope scope = UserAccountScope.create( tree.getAccountID() ) )
        {
            for( CustomTicketViewDefinition viewDef : views )
            {
                result.add( new CustomTicketViewFactory( viewDef, tree ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TicketViewDefinition> getViewDefinitions()
    {
        // Returns personal views first, then global views, then standard views. Users with
        // TEMPLATE_DEFINITION get every global and standard view; others get only the standard
        // views that give them a search command, and only the global views that pass the parent,
        // group and grouping filters below.
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        GUID accountID = userAccount.getID();

        boolean showAll = SystemPermissionChecker.hasAnyPermission( userAccount,
                                                                    new Permission[]
                                                                    { HdPermissions.TEMPLATE_DEFINITION } );

        // add standard views
        List<TicketViewFactory> standardViews = ServerPluginManager.getInstance().get( TicketViewFactory.class );
        if( !showAll )
        {
            IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
            for( Iterator<TicketViewFactory> it = standardViews.iterator(); it.hasNext(); )
            {
                TicketViewFactory factory = it.next();
                // A standard view whose factory builds no search command for this account counts
                // as unavailable to the user and is removed.
                if( factory.createSearchCommand( accountID, Locale.getDefault(), engine ) == null )
                {
                    it.remove();
                    continue;
                }
            }
        }

        ArrayList<TicketViewDefinition> result = new ArrayList<>();
        result.addAll( loadViewsOfUser( userAccount ) );

        List<CustomTicketViewDefinition> gloableViews = TicketViewDefGlobalCache.getViews();
        if( showAll )
        {
            result.addAll( gloableViews );
        }
        else
        {
            List<SubViewGroupingDefinition> grouping = getSubViewGroupingDefinitions();
            Set<UserGroupInfo> userGroups = UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() );
            for( Iterator<CustomTicketViewDefinition> it = gloableViews.iterator(); it.hasNext(); )
            {
                CustomTicketViewDefinition view = it.next();

                // A global view with a parent is kept only if that parent ID matches one of the
                // standard views still left after the filter above.
                String parentID = view.getParentID();
                if( parentID != null )
                {
                    if( !standardViews.stream().anyMatch( f -> f.getID().equals( parentID ) ) )
                    {
                        continue;
                    }
                }

                // A null group list means the view is not limited to groups. Otherwise the user
                // must belong to at least one listed group, compared by the group GUID as a
                // string.
                List<String> groups = view.getUserGroups();
                if( groups != null )
                {
                    if( !userGroups.stream().anyMatch( g -> groups.contains( g.getID().toString() ) ) )
                    {
                        continue;
                    }
                }

                // A view with a grouping key is kept only if getSubViewGroupingDefinitions returns
                // a grouping with that key for this user.
                String groupingKey = view.getSubViewGroupingKey();
                if( groupingKey != null )
                {
                    if( !grouping.stream().anyMatch( g -> groupingKey.equals( g.getKey() ) ) )
                    {
                        continue;
                    }
                }
                result.add( view );
            }
        }

        result.addAll( standardViews );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CustomTicketViewDefinition createCustomView( @Nonnull String id,
                                                        @Nullable String parentId,
                                                        @Nullable String displayName,
                                                        @Nullable String description,
                                                        String phrase,
                                                        String subViewGroupingKey,
                                                        @Nullable List<String> userGroups,
                                                        byte[] icondata )
    {
        // Builds a definition without saving it. If the parent is a custom view, the parent's
        // phrase is put in front of the new phrase and the new view takes the grandparent as its
        // parent. For example parent "A" with phrase "status:open" and parent "std.x", plus new
        // phrase "prio:1", gives phrase "status:open prio:1" with parent "std.x".
        UserManager userManager = UserManager.getInstance();
        GUID accountID = userManager.getCurrentUserAccountID();
        if( accountID == null )
        {
            throw new AccessDeniedException();
        }
        HashSet<String> knownIds = new HashSet<>();
        knownIds.add( id );
        TicketViewTree tree;
        synchronized( clients )
        {
            // The tree is only looked up here, not created as in findViewsForCurrentUser.
            tree = clients.get( accountID );
        }
        if( parentId != null )
        {
            TicketViewSearchCommandFactory parentFactory = tree.getTicketViewSearchFactory( parentId );
            if( !( parentFactory instanceof CustomTicketViewFactory ) )
            {
                // Walks up the parent chain of a non-custom parent to detect cycles. A dotted ID
                // is first cut down to the part before its first dot, and custom views are
                // followed through their parent IDs. For new ID "my" and parent "std.sub", the
                // walk visits "std"; if "std" is a custom view whose parent is "my", the next step
                // finds "my" in knownIds and throws.
                String pId = parentId;
                while( true )
                {
                    int idx = pId.indexOf( "." );
                    if( idx > 0 )
                    {
                        // continue with the id part before the first dot
                        knownIds.add( pId );
                        pId = pId.substring( 0, idx );
                    }
                    if( knownIds.contains( pId ) )
                    {
                        // This definition is built only to supply the display name for the error
                        // message.
                        CustomTicketViewDefinition customDef = new CustomTicketViewDefinition( id, parentId,
                                                                                               displayName, description,
                                                                                               phrase,
                                                                                               subViewGroupingKey,
                                                                                               userGroups, icondata );
                        throw new ClientMessageException( Tickets.MSG.getMsg( "view.error.circle",
                                                                              customDef.getDisplayName() ) );
                    }
                    knownIds.add( pId );
                    parentFactory = tree.getTicketViewSearchFactory( pId );

                    if( parentFactory instanceof CustomTicketViewFactory )
                    {
                        CustomTicketViewFactory customFactory = (CustomTicketViewFactory)parentFactory;
                        CustomTicketViewDefinition customDef = customFactory.getCustomView();
                        pId = customDef.getParentID();
                        if( pId == null )
                        {
                            break;
                        }
                    }
                    else if( pId.indexOf( "." ) < 0 )
                    {
                        // The walk ends at a non-custom view whose ID has no dot, which is the top
                        // of the chain.
                        break;
                    }
                }
            }
            else
            {
                // Only one level is flattened here. If the grandparent is the new ID or the parent
                // itself, the parent is cleared so the view doesn't reference itself.
                knownIds.add( parentId );
                CustomTicketViewFactory customFactory = (CustomTicketViewFactory)parentFactory;
                CustomTicketViewDefinition customDef = customFactory.getCustomView();
                phrase = customDef.getSearchPhrase() + " " + phrase;
                parentId = customDef.getParentID();
                if( parentId != null )
                {
                    if( knownIds.contains( parentId ) )
                    {
                        parentId = null;
                    }
                }
            }
        }
        CustomTicketViewDefinition customDef = new CustomTicketViewDefinition( id, parentId, displayName, description,
                                                                               phrase, subViewGroupingKey, userGroups,
                                                                               icondata );
        // The returned command is not used; only side effects or exceptions from building it for
        // the current account reach the caller.
        CustomTicketViewFactory customFactory = new CustomTicketViewFactory( customDef, tree );
        customFactory.createSearchCommand( accountID, Locale.getDefault(), TicketManager.getReader().getSearchEngine() );
        return customDef;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putView( CustomTicketViewDefinition view )
    {
        // A view with null user groups is personal: any global view with its ID is removed, the
        // view replaces a same-ID entry in the user's list, and only the caller's tree is rebuilt.
        // Otherwise it becomes global: any personal copy is removed and every tree is rebuilt,
        // since any user may see it. Saving a view either way moves it between the two stores.
        String id = view.getID();
        if( view.getUserGroups() == null )
        {
            // need to remove the global view (if exists)
            TicketViewDefGlobalCache.removeView( id );

            UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
            ArrayList<CustomTicketViewDefinition> list = loadViewsOfUser( userAccount );
            TicketViewDefGlobalCache.removeFromList( list, id, () -> {
            } );
            list.add( view );
            GUID accountID = userAccount.getID();
            saveToUser( accountID, list );
            notifyTreeChanges( accountID );
        }
        else
        {
            // need to remove the local view (if exists)
            removeViewLocal( id );

            TicketViewDefGlobalCache.putView( view );
            notifyAllTreeChanges();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeView( String id )
    {
        // The global cache is tried first; the personal list is checked only when no global view
        // with that ID was removed, so one call never removes both.
        if( TicketViewDefGlobalCache.removeView( id ) )
        {
            notifyAllTreeChanges();
            return true;
        }
        return removeViewLocal( id );
    }

    /**
     * Returns false without saving or notifying when the user's list has no view with this ID.
     */
    private boolean removeViewLocal( String id )
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        ArrayList<CustomTicketViewDefinition> list = loadViewsOfUser( userAccount );
        if( TicketViewDefGlobalCache.removeFromList( list, id, () -> {
        } ) )
        {
            GUID accountID = userAccount.getID();
            saveToUser( accountID, list );
            notifyTreeChanges( accountID );
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setViewVisibilities( List<TicketViewVisibility> list )
    {
        // The whole visibility list is stored as JSON and replaces the previous value. Only the
        // caller's tree is rebuilt.
        MutableUserData userData = new MutableUserData();
        userData.put( TICKET_VIEW_VISIBILITY, new Json().toJson( list ) );
        UserManager manager = UserManager.getInstance();
        GUID accountID = manager.getCurrentUserAccountID();
        manager.updateUserData( accountID, userData );
        notifyTreeChanges( accountID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TicketViewVisibility> getViewVisibilities()
    {
        return getViewVisibilities( UserManager.getInstance().getCurrentUserAccount() );
    }

    /**
     * Checks the user's own field first, then the client-setting default for that field, then the
     * global cache. Unlike loadViewsOfUser, a parse error here is not caught and reaches the
     * caller.
     */
    private List<TicketViewVisibility> getViewVisibilities( @Nonnull UserAccount userAccount )
    {
        List<TicketViewVisibility> vis;
        String viewStr = userAccount.getValue( TICKET_VIEW_VISIBILITY );
        if( !StringFunctions.isEmpty( viewStr ) )
        {
            List<TicketViewVisibility> fromJson = new Json().fromJson( viewStr,
                                                                       new JsonParameterizedType( ArrayList.class,
                                                                                                  new Type[] { TicketViewVisibility.class } ) );
            vis = fromJson;
        }
        else
        {
            String viewStrDefault =
                    UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField( TICKET_VIEW_VISIBILITY );
            if( !StringFunctions.isEmpty( viewStrDefault ) )
            {
                List<TicketViewVisibility> fromJson = new Json().fromJson( viewStrDefault,
                                                                           new JsonParameterizedType( ArrayList.class,
                                                                                                      new Type[] { TicketViewVisibility.class } ) );
                vis = fromJson;
            }
            else
            {
                vis = TicketViewDefGlobalCache.getViewVisibilities();
            }
        }
        return vis;
    }

    /**
     * Get all definitions for view sub views which are visible for the current user.
     *
     * @return the definitions, never null.
     */
    @Override
    public @Nonnull List<SubViewGroupingDefinition> getSubViewGroupingDefinitions()
    {
        // Supporters get every plugin grouping. Other users get only groupings whose key is a
        // ticket field visible to end users, and the resource grouping also needs resource read
        // permission or at least one resource of their own.
        List<SubViewGroupingDefinition> result =
                                               ServerPluginManager.getInstance().get( SubViewGroupingDefinition.class );
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( !HDUsersAndGroups.isSupporter( userAccount ) )
        {
            List<String> visibleFields = Tickets.getFieldIdsVisibleForEnduser();
            for( Iterator<SubViewGroupingDefinition> it = result.iterator(); it.hasNext(); )
            {
                SubViewGroupingDefinition view = it.next();
                if( !visibleFields.contains( view.getKey() ) )
                {
                    it.remove();
                    continue;
                }
                if( view instanceof ResourceSubViewGrouping )
                {
                    boolean readRight = SystemPermissionChecker.hasAnyPermission( userAccount,
                                                                                  new Permission[]
                                                                                  { HdPermissions.TICKET_RESOURCES_READ } );
                    if( !readRight )
                    {
                        if( ResourceSubViewGrouping.getResourceIDs( userAccount.getID() ).isEmpty() )
                        {
                            it.remove();
                            continue;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Notify all trees about a possible change of the given grouping.
     *
     * @param grouping the changed grouping
     */
    void notifyAllOnPossibleChange( SubViewGroupingDefinition grouping )
    {
        // The trees are copied under the lock and notified outside it, so slow tree callbacks
        // don't block other threads that register or unregister.
        ArrayList<TicketViewTree> list;
        synchronized( clients )
        {
            list = new ArrayList<>( clients.values() );
        }
        for( TicketViewTree tree : list )
        {
            tree.onPossibleChange( grouping );
        }
    }

    /**
     * Rebuilds every registered tree, as is needed after a global view change or a change of the
     * hide-reminder option.
     */
    void notifyAllTreeChanges()
    {
        ArrayList<TicketViewTree> list;
        synchronized( clients )
        {
            list = new ArrayList<>( clients.values() );
        }
        for( TicketViewTree tree : list )
        {
            notifyTreeChanges( tree );
        }
    }

    /**
     * Called on changes which can cause changes to the whole list.
     */
    void notifyTreeChanges( GUID accountID )
    {
        // An account with no tree is skipped; its tree gets current data when
        // findViewsForCurrentUser first builds it.
        TicketViewTree tree;
        synchronized( clients )
        {
            tree = clients.get( accountID );
        }
        if( tree != null )
        {
            notifyTreeChanges( tree );
        }
    }

    private void notifyTreeChanges( TicketViewTree tree )
    {
        // A deleted account's tree is removed from the map and emptied of factories and
        // visibilities. Otherwise its factories and visibilities are reloaded from groups,
        // personal views, plugins and user data.
        UserAccount userAccount = UserManager.getInstance().getUserAccount( tree.getAccountID() );
        if( userAccount == null )
        {
            // account removed
            synchronized( clients )
            {
                clients.remove( tree.getAccountID() );
                tree.setFactories( Collections.emptyList(), Collections.emptyList() );
            }
            return;
        }
        List<TicketViewFactory> factories = getViewFactories( tree, userAccount );
        tree.setFactories( factories, getViewVisibilities( userAccount ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertToBunIdsIfNeeded( @Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine,
                                         @Nonnull Set<Integer> aufIDs,
                                         GUID accountID )
    {
        // Replaces, in place, each given ticket ID found as a slave in the slave index with its
        // bundle ID, so the set must be mutable. With resource read or dispatcher permission every
        // match is swapped; otherwise only slaves the account owns or whose resource is one of its
        // resources. For example {5, 7} with 5 owned by the account in bundle 3 becomes {3, 7}. A
        // null engine leaves the set unchanged.
        if( slaveInfoEngine != null )
        {
            Set<SlaveInfo> result =
                                  slaveInfoEngine.simpleSearch( new SearchCommand( "aufid",
                                                                                   SearchCondition.SearchTermOperator.IN,
                                                                                   aufIDs ) );
            if( result.size() > 0 )
            {
                boolean all =
                            SystemPermissionChecker.hasAnyPermission( accountID,
                                                                      new Permission[]
                                                                      { HdPermissions.TICKET_RESOURCES_READ,
                                                                        HdPermissions.DISPATCHER } );
                // The resource set is only needed when not all tickets are visible, so the
                // permitted case uses an empty set.
                Set<GUID> resources = all ? Collections.emptySet() : ResourceSubViewGrouping.getResourceIDs( accountID );
                for( SlaveInfo info : result )
                {
                    if( all || Objects.equals( info.getOwnerID(), accountID ) || resources.contains( info.getResID() ) )
                    {
                        // Because aufIDs is a set, two slaves of the same bundle leave the bundle
                        // ID in it only once.
                        aufIDs.remove( info.getAufID() );
                        aufIDs.add( info.getBunID() );
                    }
                }
            }
        }
    }
}
