/*
 * Builds a tree of ticket sub-views grouped by resource and turns a chosen sub-view into a search
 * filter on the resourceid field. getSubViews collects the resources the account may see and wraps
 * each one in a SubResources view. It then hangs each child resource under its parent, so a
 * parent's filter ID set holds its own ID plus its children's. patchSearchCommand later receives
 * that set and appends a resourceid IN condition, while getConditionSupplier rebuilds a similar
 * set from a sub-view ID alone. Read rights set the scope: with TICKET_RESOURCES_READ the
 * candidates are the resource values in the ticket index, otherwise only the account's resources
 * from getResourceIDs.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Groups tickets by their resources.
 */
public class ResourceSubViewGrouping extends SimpleSubViewGrouping
{
    /**
     * Icon for defect resources
     */
    private static final String DELETED = "deleted";

    /**
     * Icon for resources with write permission
     */
    private static final String WRITE = "write";

    /**
     * Icon for resources with read permission
     */
    private static final String READ = "read";

    /**
     * The singleton
     */
    public static final ResourceSubViewGrouping INSTANCE = new ResourceSubViewGrouping();

    /**
     * The resource manager to access the resources. This can be used to override
     * the usersandgroups manager for internal use.
     */
    private final Function<GUID, UserGroupInfo> resourceManager;

    /**
     * Counter returned by getMetaDataVersion; it starts at zero and changes only by one through
     * incMetaDataVersion.
     */
    private int metaDataVersion;

    /**
     * Creates a new {@link SubViewGroupingDefinition}
     */
    ResourceSubViewGrouping()
    {
        // The default looks each resource up in the shared UserGroupManager; getConditionSupplier
        // and getResourceIDs always call UserGroupManager directly, whatever function is passed
        // here.
        this( resID -> UserGroupManager.getInstance().getGroup( resID ) );
    }

    /**
     * Creates a new {@link SubViewGroupingDefinition}
     *
     * @param resourceManager the resource manager to access the resources.
     */
    ResourceSubViewGrouping( Function<GUID, UserGroupInfo> resourceManager )
    {
        // The search field handed to the base grouping is resourceid, the same field that
        // patchSearchCommand and the condition supplier filter on.
        super( "resourceid" );
        this.resourceManager = resourceManager;
    }

    /**
     * Check if the user has rights to get all resources
     *
     * @param userAccount the user account
     * @return true, if the user has read rights to all resources
     */
    boolean getReadRight( UserAccount userAccount )
    {
        // Holding TICKET_RESOURCES_READ switches both getSubViews and the condition supplier from
        // the account's own resources to all resources.
        return SystemPermissionChecker.hasAnyPermission( userAccount, new Permission[] { HdPermissions.TICKET_RESOURCES_READ } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TicketViewFactory> getSubViews( TicketViewFactory parentView, GUID accountID, Locale locale )
    {
        // Below the top level no lookup is needed: a SubResources view already holds its children,
        // and a view without children yields null.
        if( parentView instanceof SubResources )
        {
            return ( (SubResources)parentView ).getSubResources();
        }
        // The values of the resourceid tag in the ticket index serve as the candidate list when
        // the account may read all resources.
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        SearchTag tag = engine.getTag( "resourceid" );

        Map<GUID, SubResources> map = new HashMap<>();
        List<TicketViewFactory> views = new ArrayList<>();

        Iterator<GUID> it;
        UserAccount userAccount = UserManager.getInstance().getUserAccount( accountID );
        boolean readRight = getReadRight( userAccount );
        boolean writeRight = SystemPermissionChecker.hasAnyPermission( userAccount, new Permission[] { HdPermissions.TICKET_RESOURCES_READ_WRITE } );
        // With read rights the candidates are the index values, converted to GUID one at a time;
        // otherwise they are the account's resources and their member-less children from
        // getResourceIDs.
        if( readRight )
        {
            // All resources must be available
            Iterator<String> valuesIterator = engine.createValuesIterator( tag, true );
            it = new Iterator<GUID>()
            {
                @Override
                public boolean hasNext()
                {
                    return valuesIterator.hasNext();
                }

                @Override
                public GUID next()
                {
                    String value = valuesIterator.next();
                    // A null index value becomes a null GUID, which the loop below skips.
                    return value == null ? null : GUID.valueOf( value );
                }
            };
        }
        else
        {
            // Only the user resources must be available
            it = getResourceIDs( accountID ).iterator();
        }

        while( it.hasNext() )
        {
            GUID resID = it.next();
            if( resID == null )
            {
                continue;
            }

            // IDs the lookup cannot resolve are dropped, so an index value for a resource that no
            // longer exists gets no folder.
            UserGroupInfo res = resourceManager.apply( resID );
            if( res == null )
            {
                continue;
            }
            String iconKey = getIconKey( res, writeRight, accountID );
            String displayName = res.getDisplayName();
            // Skipping null names also keeps the later case-insensitive sort from meeting a null,
            // which String.CASE_INSENSITIVE_ORDER does not accept.
            if( displayName == null )
            {
                // skip resources without a display name
                continue;
            }

            SubResources view = new SubResources( parentView, resID, displayName, iconKey );
            map.put( resID, view );
        }
        // The loop walks a copy because it puts missing parents into map; parents created inside
        // it are not visited themselves, so they land on the top level even if they have a parent
        // of their own.
        for( Map.Entry<GUID, SubResources> entry : new HashMap<>( map ).entrySet() )
        {
            GUID resID = entry.getKey();
            SubResources view = entry.getValue();
            UserGroupInfo res = resourceManager.apply( resID );
            // A resource that the lookup no longer resolves at this point is treated like a root.
            GUID parentId = res != null ? res.getParentID() : null;
            if( parentId == null )
            {
                // Root folder
                views.add( view );
                continue;
            }

            // Create sub folder and folders for missing read rights.
            SubResources parent = map.get( parentId );
            // When the parent is not among the candidates, for example a resource the user is not
            // a member of, it is fetched and added as a top-level folder so the child still has a
            // place in the tree.
            if( parent == null )
            {
                UserGroupInfo parentRes = resourceManager.apply( parentId );
                String dispalyName = parentRes == null ? null : parentRes.getDisplayName();
                if( dispalyName == null )
                {
                    // if the parent is missing or has no display name, show the folder on root level
                    views.add( view );
                    continue;
                }
                String iconKey = getIconKey( parentRes, writeRight, accountID );
                parent = new SubResources( parentView, parentId, dispalyName, iconKey );
                // Without read rights the created parent's own ID is removed from its filter set,
                // so selecting it lists only tickets of the children attached to it, not of the
                // parent resource itself.
                if( !readRight )
                {
                    parent.allIds.clear();
                }
                map.put( parentId, parent );
                views.add( parent );
            }
            // Attaching also adds the child's ID to the parent's filter set; example: parent P
            // with children A and B ends with {P, A, B}, or {A, B} when P was created above for a
            // user without read rights.
            parent.addSubResource( resID, view );
        }

        // sort main
        Comparator<TicketViewDefinition> comp = ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() );
        // Display names are never null here, since the first loop and the parent creation both
        // skip nameless resources.
        views.sort( comp );

        // sorted sub folders
        for( TicketViewFactory view : views )
        {
            // Every entry of views is a SubResources, so the cast holds; only the children of
            // top-level views are sorted here.
            List<TicketViewFactory> subViews = ( (SubResources)view ).getSubResources();
            if( subViews != null )
            {
                subViews.sort( comp );
            }
        }

        return views;
    }

    /**
     * Get an iconkey from resources
     *
     * @param res the resource
     * @param writeRight true, if the user can write all resources
     * @param accountID the account of the current user
     * @return the key
     */
    @Nonnull
    private static String getIconKey( UserGroupInfo res, boolean writeRight, @Nonnull GUID accountID )
    {
        // A missing or inactive resource gets the deleted icon before any rights are checked, so a
        // write right never hides that a resource is deactivated.
        if( res == null )
        {
            return DELETED;
        }
        if( !res.isActive() )
        {
            return DELETED;
        }
        if( writeRight )
        {
            return WRITE;
        }
        // Without the global write permission, write access is checked for this single resource
        // and account.
        if( HDUsersAndGroups.hasWritePermissionInResource( accountID, res ) )
        {
            return WRITE;
        }
        return READ;
    }

    /**
     * Replace the ownerid condition with a resourceid condition
     */
    @Override
    public void patchSearchCommand( Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID )
    {
        // The filter ID is expected to be the HashSet from SubResources.getFilterID; any other
        // type fails this cast with a ClassCastException.
        HashSet<GUID> allIds = new HashSet<>( (HashSet<GUID>)id );
        AndSearchExpression expressions = command.getSearchExpression();
        Iterator<SearchExpression> it = expressions.iterator();
        while( it.hasNext() )
        {
            SearchExpression expr = it.next();
            // Only plain conditions on ownerid are looked at; StartsWith ones are removed from the
            // command and all other expressions stay as they are.
            if( expr.getType() == SearchExpression.Type.Condition )
            {
                SearchCondition cond = (SearchCondition)expr;
                if( "ownerid".equals( cond.getLeftOperand() ) )
                {
                    switch( cond.getOperator() )
                    {
                        case StartsWith:
                            it.remove();
                            break;
                        case IN:
                            allIds.retainAll( (Collection<?>)cond.getRightOperand() );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The resourceid IN condition is appended to the AND expression with the filter ID set, so
        // matching tickets must carry one of these resource IDs.
        expressions.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, id ) );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    protected Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID )
    {
        // The sub-view ID is parsed once, when the supplier is made; the group lookups run each
        // time the supplier is called, with the user account that is current at that time.
        GUID rootId = GUID.valueOf( subID );
        return () -> {
            // get all sub folders for the resource
            HashSet<String> resources = new HashSet<>();
            resources.add( rootId.toString() );
            UserGroupManager manager = UserGroupManager.getInstance();
            UserGroupInfo root = manager.getGroup( rootId );
            // Example: for a child resource A, or an ID no group matches, the supplier returns
            // resourceid IN {A}.
            if( root == null || root.getParentID() != null )
            {
                // only a root resource includes its sub-resources
                return new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resources );
            }
            UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
            boolean readRight = ResourceSubViewGrouping.this.getReadRight( userAccount );

            // With read rights the direct children of the root are added, deactivated ones too;
            // deeper levels are not followed.
            if( readRight )
            {
                // all sub-resources
                for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
                {
                    if( rootId.equals( group.getParentID() ) )
                    {
                        resources.add( group.getID().toString() );
                    }
                }
            }
            else
            {
                // only read resources
                resources.clear();
                // Without read rights the root stays in the set only if the user is a member of
                // it, and only the children the user belongs to are added.
                for( UserGroupInfo group : manager.getGroupsForUserIncludingDeactivated( userAccount.getID() ) )
                {
                    if( group.getType() == HDUsersAndGroups.RESOURCE )
                    {
                        if( rootId.equals( group.getID() ) )
                        {
                            // root access is allowed, add root id
                            resources.add( rootId.toString() );
                        }
                        if( rootId.equals( group.getParentID() ) )
                        {
                            resources.add( group.getID().toString() );
                        }
                    }
                }
                // Children without any members are added as well, the same rule getResourceIDs
                // applies.
                for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
                {
                    if( !group.hasMembers() && rootId.equals( group.getParentID() ) )
                    {
                        resources.add( group.getID().toString() );
                    }
                }
            }

            return new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resources );

        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL( String iconKey, int size )
    {
        // A null key yields the generic resource icon next to HelpDeskServer; any key other than
        // read or write, deleted included, maps to the delete icon.
        if( iconKey == null )
        {
            return HelpDeskServer.class.getResource( "images/resources_16.gif" );
        }

        String fileName;
        switch( iconKey )
        {
            case READ:
                fileName = "resources_read";
                break;
            case WRITE:
                fileName = "resources";
                break;
            default:
                fileName = "delete";
                break;
        }

        // Example: the key write resolves to /com/inet/helpdesk/images/resources_16.gif on the
        // class path.
        return getClass().getResource( "/com/inet/helpdesk/images/" + fileName + "_16.gif" );
    }

    /**
     * Get all resource ids of a user. This will also contain the ids of sub-resources.
     *
     * @param userID the accountID
     * @return the {@link HashSet}
     */
    @Nonnull
    public static HashSet<GUID> getResourceIDs( @Nonnull GUID userID )
    {
        // Deactivated groups are included in both passes, so membership alone decides which
        // resources are returned.
        HashSet<GUID> resources = new HashSet<>();
        UserGroupManager manager = UserGroupManager.getInstance();
        for( UserGroupInfo group : manager.getGroupsForUserIncludingDeactivated( userID ) )
        {
            if( group.getType() == HDUsersAndGroups.RESOURCE )
            {
                resources.add( group.getID() );
            }
        }
        // The second pass adds member-less resources whose parent is already in the set; example:
        // a member of R gets R plus each member-less child of R.
        for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
        {
            if( !group.hasMembers() && resources.contains( group.getParentID() ) )
            {
                resources.add( group.getID() );
            }
        }
        return resources;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMetaDataVersion()
    {
        return metaDataVersion;
    }

    /**
     * Increment the meta data version by one.
     */
    public void incMetaDataVersion()
    {
        metaDataVersion++;
    }

    /**
     * {@link SubView} implementation for {@link ResourceSubViewGrouping#INSTANCE}.
     */
    private static class SubResources extends SubView<GUID>
    {
        /**
         * Filter IDs of this view: its own resource ID from the constructor plus the ID of each
         * attached child; getSubViews may clear it for a parent the user cannot read.
         */
        @Nonnull
        private final HashSet<GUID> allIds = new HashSet<>();

        /**
         * Stays null until the first child is attached, and getSubResources hands that null on to
         * callers.
         */
        private List<TicketViewFactory> subViews;

        /**
         * Create a new {@link SubView}
         *
         * @param parent the parent {@link TicketViewFactory}
         * @param resId the main resource id
         * @param displayName the display name
         * @param iconKey the key for the icon
         */
        public SubResources( @Nonnull TicketViewFactory parent, @Nonnull GUID resId, String displayName, String iconKey )
        {
            // Every view reports INSTANCE as its grouping, even when built by an instance with a
            // different lookup function.
            super( parent, ResourceSubViewGrouping.INSTANCE, resId, displayName, null, iconKey );
            allIds.add( resId );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SubViewGroupingDefinition getSubViewGrouping()
        {
            return ResourceSubViewGrouping.INSTANCE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getFilterID()
        {
            // Returns the live set, so IDs attached later are part of the filter too.
            return allIds;
        }

        private void addSubResource( GUID resId, SubResources view )
        {
            if( subViews == null )
            {
                subViews = new ArrayList<>();
            }
            subViews.add( view );
            allIds.add( resId );
        }

        @Nullable
        public List<TicketViewFactory> getSubResources()
        {
            return subViews;
        }

    }

}
