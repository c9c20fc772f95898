package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Special cache to handle the global ticket views
 */
class TicketViewDefGlobalCache
{
    private static final String CLOSED_TICKETS_VIEW_ID = "closedtickets";

    /**
     * Default views for the global settings
     */
    @Nonnull
    private static final CopyOnWriteArrayList<CustomTicketViewDefinition> TICKET_VIEWS_VALUE;
    @Nonnull
    private static final List<TicketViewVisibility> VIEW_VISIBILITITY_VALUE;

    static
    {

        // Global views are stored as JSON in the data of the all-users group, so every account
        // reads the same list.
        UserGroupInfo general = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ALLUSERS );
        String storedViews = general.getValue( TicketViewManager.GLOBAL_TICKET_VIEW );
        List<CustomTicketViewDefinition> ticketViews = null;
        List<CustomTicketViewDefinition> defaultViews = null;
        try
        {
            // A stored value, even an empty JSON array, replaces the built-in defaults; only a
            // missing or empty string builds them.
            if( !StringFunctions.isEmpty( storedViews ) )
            {
                ticketViews = new Json().fromJson( storedViews, new JsonParameterizedType( ArrayList.class, new Type[] { CustomTicketViewDefinition.class } ) );
            }
            else
            {
                List<GUID> allUsers = Collections.singletonList( UsersAndGroups.GROUPID_ALLUSERS );
                List<GUID> supporter = Collections.singletonList( HDUsersAndGroups.GROUPID_SUPPORTERS );
                // defaultViews is only set on this branch; it later decides whether the built-in
                // views get their own hidden visibility entries.
                defaultViews = ticketViews = new ArrayList<>();
                ticketViews.add( CustomTicketViewDefinition.createGlobalView(
                                 "statusid:>=\"100\" statusid:<=\"101\"", null, supporter ) );  // Auftragserfassung
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "lastchanged:7d", null, supporter ) ); // nicht bearbeitet seit 7 Tagen
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "terminvereinbarungdate:>1d", null, supporter ) ); // Termin abgeschlossen
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "statusid:\"150\"", null, supporter ) ); // Per E-Mail eingetroffen
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "opentickets|lastchanged:<1m", null, supporter ) ); // aktuell in Bearbeitung
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "opentickets|inquirydate:<1m", null, allUsers ) ); // meine Tickets
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "statusid:>=\"300\" closeddate:14d", null, allUsers, CLOSED_TICKETS_VIEW_ID ) ); // abgeschlossene Tickets der letzten 14 Tage
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "opentickets|tickettags:\"0\"", null, supporter ) );
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "opentickets|tickettags:\"2\"", null, supporter ) );
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "opentickets|tickettags:\"3\"", null, supporter ) );
                ticketViews.add( CustomTicketViewDefinition.createGlobalView( "opentickets|sumtime:>300", null, supporter ) );
                // Only groupings whose key is not in the list below get an all-users open-tickets
                // view.
                for( SubViewGroupingDefinition grouping : ServerPluginManager.getInstance().get( SubViewGroupingDefinition.class ) )
                {
                    String key = grouping.getKey();
                    switch( key )
                    {
                        case "supervisor":
                        case "custom1":
                        case "custom2":
                        case "custom3":
                        case "custom4":
                        case "custom5":
                        case "custom6":
                        case "custom7":
                        case "myresourceid":
                            break;
                        default:
                            ticketViews.add( CustomTicketViewDefinition.createGlobalView( "opentickets|", grouping, allUsers ) );
                            break;
                    }
                }
            }
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
        // Falls back to an empty list so the cache is never null; later puts then start from
        // nothing.
        if( ticketViews == null )
        {
            ticketViews = Collections.emptyList();
        }

        // The copy-on-write list lets addViewsForGroups iterate without locking while putView and
        // removeView change it.
        TICKET_VIEWS_VALUE = new CopyOnWriteArrayList<>( ticketViews );

        HashSet<String> ticketViewSet = new HashSet<>();
        List<TicketViewVisibility> defaultVisibilities = new ArrayList<>();
        // Array order is the default tree order, and each of these IDs is visible by default.
        String[] defaultTicketViewIDs = // this is also the possible order
                        new String[]{ "newtickets", "opentickets", "lasteditor", CLOSED_TICKETS_VIEW_ID, "mytickets",
                                      CustomTicketViewDefinition.createGlobalView( "opentickets|", ResourceSubViewGrouping.INSTANCE,
                                                                                  Collections.emptyList() ).getID(),
                                      "supervisor" };
        for( String ticketVewID : defaultTicketViewIDs )
        {
            ticketViewSet.add( ticketVewID );
            defaultVisibilities.add( new TicketViewVisibility( ticketVewID, true ) );
        }

        // handle all unknown ticketviews
        for( TicketViewFactory factory : ServerPluginManager.getInstance().get( TicketViewFactory.class ) )
        {
            String ticketVewID = factory.getID();
            if( !ticketViewSet.contains( ticketVewID ) )
            {
                ticketViewSet.add( ticketVewID );
                defaultVisibilities.add( new TicketViewVisibility( ticketVewID, false ) );
            }
        }
        // Built-in global views are added hidden unless already listed; views loaded from storage
        // get no entry here.
        if( defaultViews != null )
        {
            for( CustomTicketViewDefinition ctv : defaultViews )
            {
                String ticketVewID = ctv.getID();
                if( !ticketViewSet.contains( ticketVewID ) )
                {
                    ticketViewSet.add( ticketVewID );
                    defaultVisibilities.add( new TicketViewVisibility( ticketVewID, false ) );
                }
            }
        }
        VIEW_VISIBILITITY_VALUE = Collections.unmodifiableList( defaultVisibilities );
    }

    /**
     * Go through all global views and check which the user needs to see
     *
     * @param groupInfos all groups the current user is a member of
     * @param result the target list to get all matching {@link TicketViewFactory}
     * @param treeConfig that holds information like account or account scope
     */
    static void addViewsForGroups( Set<UserGroupInfo> groupInfos, List<TicketViewFactory> result, TicketViewTree treeConfig )
    {
        // very important to provide the correct account scope data since fields are loaded and there access rights
        try( UserAccountScope scope = UserAccountScope.create( treeConfig.getAccountID() ) )
        {
            // Group IDs are compared as strings because view.getUserGroups() holds strings.
            HashSet<String> groupIDs = new HashSet<>();
            for( UserGroupInfo userGroupInfo : groupInfos )
            {
                groupIDs.add( userGroupInfo.getID().toString() );
            }
            List<CustomTicketViewDefinition> views = TICKET_VIEWS_VALUE;
            for( CustomTicketViewDefinition view : views )
            {
                List<String> ugs = view.getUserGroups();
                // A view with no group list is shown to no one.
                if( ugs == null )
                {
                    continue;
                }
                for( String guid : ugs )
                {
                    // The inner loop stops at the first matching group, so a view is added at most
                    // once per call.
                    if( groupIDs.contains( guid ) )
                    {
                        CustomTicketViewFactory factory = new CustomTicketViewFactory( view, treeConfig );
                        String subViewGroupingKey = view.getSubViewGroupingKey();
                        // A view whose grouping key has no grouping available is skipped, not
                        // shown without sub-views.
                        if( subViewGroupingKey != null && factory.getSubViewGrouping() == null )
                        {
                            // The subViewGrouping the user should see is not available and it is the only view with this id. => not visible in tree
                            break;
                        }
                        result.add( factory );
                        break;
                    }
                }
            }
        }
    }

    /**
     * Get all global views but the returned list is unmodifiable
     * 
     * @return unmodifiable list
     */
    static List<CustomTicketViewDefinition> getViews()
    {
        // Callers get a read-only view of the live list, so later puts and removes show through.
        return Collections.unmodifiableList( TICKET_VIEWS_VALUE );
    }

    /**
     * Access check for global ticket views to make sure a user configure a ticketview that will affect all user accounts<br>
     * For example the HelpDesk Admin or a global SubView
     * 
     * @throws AccessDeniedException if the current user has not the rights for global changes
     */
    private static void checkGlobalPermmission() throws AccessDeniedException
    {
        // Both permissions are required; the first one missing decides which AccessDeniedException
        // is thrown.
        if( !SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION ) )
        {
            throw new AccessDeniedException( HdPermissions.TEMPLATE_DEFINITION );
        }
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        }
    }

    /**
     * Put a new global ticketview into the cache and update to the configuration<br>
     * This check if the current user has {@link UsersAndGroups#PERMISSION_USERS_AND_GROUPS_MANAGER} and
     * {@link HdPermissions#TEMPLATE_DEFINITION} otherwise {@link AccessDeniedException} is thrown.
     *
     * @param ticketView to put into the configuration
     */
    static synchronized void putView( CustomTicketViewDefinition ticketView )
    {
        // Checked up front because a new ID never reaches the callback in removeFromList.
        checkGlobalPermmission();
        List<CustomTicketViewDefinition> views = TICKET_VIEWS_VALUE;
        // Putting replaces any view with the same ID, so IDs stay unique and the new one moves to
        // the end.
        removeFromList( views, ticketView.getID(), () -> {
            checkGlobalPermmission();
        } );
        views.add( ticketView );
        // The whole list is written back on every change; callers are serialized by synchronized.
        save( views );
    }

    /**
     * Remove a global view from configuration by his id<br>
     * This check if the current user has {@link UsersAndGroups#PERMISSION_USERS_AND_GROUPS_MANAGER} and
     * {@link HdPermissions#TEMPLATE_DEFINITION} otherwise {@link AccessDeniedException} is thrown.
     *
     * @param id of the {@link CustomTicketViewDefinition} to delete
     * @return true if the view was found and remove
     */
    static synchronized boolean removeView( String id )
    {
        // No up-front check: removing an unknown ID returns false for any user without saving.
        List<CustomTicketViewDefinition> views = TICKET_VIEWS_VALUE;
        if( removeFromList( views, id, () -> {
            checkGlobalPermmission();
        } ) )
        {
            save( views );
            return true;
        }
        return false;
    }

    /**
     * Remove an object from the given list if the id given by {@link CustomTicketViewDefinition#getID()} is equal
     *
     * @param views list of {@link CustomTicketViewDefinition}
     * @param id of the {@link CustomTicketViewDefinition} to delete
     * @param checkPermission Runnable to check if action is allowed before change is done
     * @return true if the object is removed from the list
     */
    static boolean removeFromList( List<CustomTicketViewDefinition> views, String id, Runnable checkPermission )
    {
        // Only the first view with a matching ID is removed. Removing through the list rather than
        // the iterator works because a copy-on-write iterator is a snapshot and does not support
        // remove.
        Iterator<CustomTicketViewDefinition> iterator = views.iterator();
        while( iterator.hasNext() )
        {
            CustomTicketViewDefinition view = iterator.next();
            if( Objects.equals( view.getID(), id ) )
            {
                // The permission check runs before the change, so a denied caller leaves the list
                // untouched.
                checkPermission.run();
                views.remove( view );
                return true;
            }
        }
        return false;
    }

    /**
     * Save the new global ticket view configuration
     * 
     * @param views of all global {@link CustomTicketViewDefinition}
     */
    private static void save( @Nonnull List<CustomTicketViewDefinition> views )
    {
        String json = new Json().toJson( Objects.requireNonNull( views ) );
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( TicketViewManager.GLOBAL_TICKET_VIEW, json );
        // Updating the all-users group data also fires groupDataUpdated on group listeners.
        UserGroupManager.getInstance().updateGroupData( UsersAndGroups.GROUPID_ALLUSERS, data );
    }


    /**
     * Get a list of default ticket views that should be visible/invisible<br>
     * The list is also ordered and holds the default order of for example the ticket tree
     *
     * @return ordered list of ticket views
     */
    static List<TicketViewVisibility> getViewVisibilities()
    {
        // Built once at class load; plugins loaded later are not included.
        return VIEW_VISIBILITITY_VALUE;
    }
}
