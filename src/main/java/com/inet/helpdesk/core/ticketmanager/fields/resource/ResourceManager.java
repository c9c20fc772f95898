/*
 * Presents resources, which are stored as user groups of the resource type, through the generic
 * field-manager interface as ResourceVO objects. Reads fetch groups from the group manager and
 * convert them with groupToVO, which reads numeric attributes through null-to-zero helpers and
 * turns the parent group's GUID into its integer resource ID. Writes go the other way: update
 * builds attribute data with voToGroupData, then renames, reparents and deactivates the group only
 * where the VO differs, while add always throws. Each DataChangeListener is wrapped in an
 * EventProxy registered with the group manager, and the map from listener to wrapper lets removal
 * unregister that same wrapper.
 */
package com.inet.helpdesk.core.ticketmanager.fields.resource;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * ResourceManager
 *
 * @deprecated use UserAndGroupsManager to make changes to resources (or rather user-groups)
 */
@Deprecated
public class ResourceManager extends GenericFieldsManager<ResourceVO>
{

    /**
     * Eager singleton; because the constructor is private, getInstance is the only way to reach
     * this manager.
     */
    private final static ResourceManager manager = new ResourceManager();

    private ResourceManager()
    {
        // Hands the VO class and table name to the generic base, but every read and write
        // overridden here goes through the group manager instead.
        super( ResourceVO.class, "tblRessourcen" );
    }

    public static ResourceManager getInstance()
    {
        return manager;
    }

    @Override
    public int add( ResourceVO vo ) throws SQLException
    {
        // Fails for any input, so callers cannot create resources through this manager and must
        // create a resource-type group instead.
        throw new IllegalStateException(
                "ResourceManager.add() is not supported. Use the UserAndGroupsManager-API to create resources." );
    }

    /**
     * Maps each caller's listener to the wrapper registered on its behalf; adding the same
     * listener twice registers two wrappers, but the map keeps only the second, so a later removal
     * unregisters only that one.
     */
    private Map<DataChangeListener, EventProxy> listeners = new HashMap<>();

    @Override
    public void addDataChangeListener( DataChangeListener listener )
    {
        EventProxy wrapper = new EventProxy( listener );
        UserGroupManager.getInstance().registerListener( wrapper );
        listeners.put( listener, wrapper );
    }

    @Override
    public void removeDataChangeListener( DataChangeListener listener )
    {
        // Takes the wrapper out of the map first, so a listener that was never added, or was
        // already removed, returns without touching the group manager.
        EventProxy wrapper = listeners.remove( listener );
        if( wrapper == null )
        {
            return;
        }
        UserGroupManager.getInstance().unregisterListener( wrapper );
    }

    /**
     * Turns every group event into a plain cacheUpdated call; each callback funnels into
     * checkNotification, so the listener never learns which event happened or which group changed.
     */
    private static class EventProxy implements UserGroupEventListener
    {

        private DataChangeListener forwardTo;

        public EventProxy( DataChangeListener forwardTo )
        {
            this.forwardTo = forwardTo;
        }

        private void checkNotification( UserGroupInfo groupInfo )
        {
            // Events for groups of any other type are dropped, so only changes to resource groups
            // reach the listener.
            if( groupInfo.getType() == HDUsersAndGroups.RESOURCE )
            {
                forwardTo.cacheUpdated();
            }
        }

        @Override
        public void groupCreated( UserGroupInfo groupInfo )
        {
            checkNotification( groupInfo );
        }

        @Override
        public void groupRenamed( String previousGroupName, UserGroupInfo groupInfo )
        {
            checkNotification( groupInfo );
        }

        @Override
        public void groupParentChanged( UserGroupInfo groupInfo )
        {
            checkNotification( groupInfo );
        }

        @Override
        public void groupDataUpdated( UserGroupInfo groupInfo )
        {
            checkNotification( groupInfo );
        }

        @Override
        public void groupMembersUpdated( UserGroupInfo groupInfo )
        {
            checkNotification( groupInfo );
        }

        @Override
        public void groupDeleted( UserGroupInfo groupInfo )
        {
            checkNotification( groupInfo );
        }

        @Override
        public void groupDeactivated( UserGroupInfo groupInfo )
        {
            checkNotification( groupInfo );
        }

    }

    @Override
    public ResourceVO get( int id )
    {
        // Looks the group up by its integer resource ID; when no such resource exists, groupToVO
        // returns null.
        return groupToVO( HDUsersAndGroups.getResource( id ) );
    }

    /**
     * convert an instance of UserGroupInfo to an instance of ResourceVO
     * @param resource group info
     * @return internal resource object for resource field or null (if resource==null)
     */
    private static ResourceVO groupToVO( UserGroupInfo resource )
    {
        if( resource == null )
        {
            return null;
        }
        int id = (int)resource.getValue( HDUsersAndGroups.RES_FIELD_ID );
        String name = resource.getName();
        GUID parentGUID = resource.getParentID();
        // Parents are stored as GUIDs, so the parent group is looked up and its integer ID is
        // read; the result stays 0 when there is no parent or the parent GUID no longer resolves
        // to a group.
        int parentResourceID = 0;
        if( parentGUID != null )
        {
            UserGroupInfo parentResource = UserGroupManager.getInstance().getGroup( parentGUID );
            if( parentResource != null )
            {
                parentResourceID = getInt( parentResource.getValue( HDUsersAndGroups.RES_FIELD_ID ) );
            }
        }
        String email = resource.getValue( HDUsersAndGroups.RES_FIELD_EMAIL );
        int escalationResourceID = getInt( resource.getValue( HDUsersAndGroups.RES_FIELD_ESC_RES_ID ) );
        double hourlyRate = getDouble( resource.getValue( HDUsersAndGroups.RES_FIELD_HOURLY_RATE ) );
        int message = getInt( resource.getValue( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS ) );
        long permissions = getLong( resource.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS ) );
        // The VO's deleted flag is the inverse of the group's active state, so a deactivated group
        // appears as a deleted resource.
        boolean deleted = !resource.isActive();
        return new ResourceVO( id, name, parentResourceID, email, escalationResourceID, hourlyRate, message, permissions,
                               deleted );
    }

    /**
     * These three helpers map an absent attribute to zero; for example, a group without an hourly
     * rate yields 0.0 instead of throwing on unboxing.
     */
    private static int getInt( Number value )
    {
        return value != null ? value.intValue() : 0;
    }

    private static long getLong( Number value )
    {
        return value != null ? value.longValue() : 0;
    }

    private static double getDouble( Number value )
    {
        return value != null ? value.doubleValue() : 0;
    }

    /**
     * Builds the attribute set in the group's field keys; it includes the ID and the parent ID,
     * which update strips before writing.
     */
    private MutableUserGroupData voToGroupData( ResourceVO resource )
    {
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_EMAIL, resource.getEmail() );
        data.put( HDUsersAndGroups.RES_FIELD_ESC_RES_ID, resource.getEscalationID() );
        data.put( HDUsersAndGroups.RES_FIELD_HOURLY_RATE, resource.getHourlyRate() );
        data.put( HDUsersAndGroups.RES_FIELD_ID, resource.getId() );
        data.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, resource.getMsg() );
        data.put( HDUsersAndGroups.RES_FIELD_PARENT_ID, resource.getParentID() );
        // The cast keeps only the low 32 bits of the long flags; for example, 1L<<32 is stored as
        // 0, while groupToVO reads the value back as a long.
        data.put( HDUsersAndGroups.RES_FIELD_SETTINGS, (int)resource.getPermissionFlags() );
        return data;
    }

    @Override
    public List<ResourceVO> getAll( boolean validOnly )
    {
        UserGroupManager um = UserGroupManager.getInstance();
        // With validOnly set, only active groups are returned; otherwise deactivated ones are
        // included and surface as deleted VOs.
        Set<UserGroupInfo> resources =
                validOnly ? um.getGroups( HDUsersAndGroups.RESOURCE )
                        : um.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );

        return resources.stream().map( ResourceManager::groupToVO ).collect( Collectors.toList() );
    }

    @Override
    public Map<Integer, String> getAllAttributeDisplayNames( boolean onlyActiveEntries )
    {
        UserGroupManager um = UserGroupManager.getInstance();
        Set<UserGroupInfo> resources =
                onlyActiveEntries ? um.getGroups( HDUsersAndGroups.RESOURCE )
                        : um.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );

        // Keyed by resource ID, with a null group name shown as an empty string; Collectors.toMap
        // throws IllegalStateException if two groups carry the same ID.
        return resources.stream().collect( Collectors.toMap( r -> r.getValue( HDUsersAndGroups.RES_FIELD_ID ),
                                                             r -> r.getName() == null ? "" : r.getName() ) );
    }

    @Override
    public ResourceVO remove( int id ) throws SQLException
    {
        // Deletes the group when it exists and returns a VO built from the info fetched before
        // deletion, or null when the ID matched nothing.
        UserGroupInfo resource = HDUsersAndGroups.getResource( id );
        if( resource != null )
        {
            UserGroupManager.getInstance().deleteGroup( resource.getID() );
        }
        return groupToVO( resource );
    }

    @Override
    public void update( ResourceVO vo ) throws SQLException
    {
        // The resource must already exist; an unknown ID throws IllegalArgumentException before
        // anything is written.
        UserGroupInfo resource = HDUsersAndGroups.getResource( vo.getId() );
        if( resource == null )
        {
            throw new IllegalArgumentException(
                    "Cannot update entry ID " + vo.getId() + " since there is no such entry in the database" );
        }
        MutableUserGroupData groupData = voToGroupData( vo );
        // The ID is the lookup key and is not rewritten, and the parent is handled below through
        // setParentGroup, so neither is sent as plain data.
        groupData.remove( HDUsersAndGroups.RES_FIELD_ID );
        groupData.remove( HDUsersAndGroups.RES_FIELD_PARENT_ID );
        UserGroupManager ugm = UserGroupManager.getInstance();
        ugm.updateGroupData( resource.getID(), groupData );
        // Renames only when the VO's name differs from the group's current display name, which
        // avoids a rename call on every update.
        if( !vo.getDisplayValue().equals( resource.getDisplayName() ) )
        {
            ugm.renameGroup( resource.getID(), vo.getDisplayValue() );
        }

        GUID currentParent = resource.getParentID();
        GUID voParent = null;
        // A parent ID of 0 or less, or one that resolves to no resource, leaves voParent null, so
        // the group is detached from any parent.
        if( vo.getParentID() > 0 )
        {
            UserGroupInfo parent = HDUsersAndGroups.getResource( vo.getParentID() );
            if( parent != null )
            {
                voParent = parent.getID();
            }
        }
        // Null-safe inequality check, so setParentGroup runs only when the parent actually
        // changes, including a change from or to no parent.
        if( currentParent != null ? !currentParent.equals( voParent ) : voParent != null )
        {
            ugm.setParentGroup( resource.getID(), voParent );
        }
        // Deactivation only goes one way: a VO with deleted=false leaves an already inactive group
        // inactive.
        if( resource.isActive() && vo.isDeleted() )
        {
            ugm.deactivateGroup( resource.getID(), false );
        }
    }

    @Override
    public URL getIcon( int id, int size )
    {
        // The cast requires the installed group manager to implement the help desk interface;
        // otherwise a ClassCastException is thrown.
        IHelpDeskUserGroupManager groupManager = (IHelpDeskUserGroupManager)UserGroupManager.getInstance();
        UserGroupInfo ressourceGroup = groupManager.getUserGroupInfoForResourceId( id );
        String iconName;
        // The checks run in order: an unknown ID gets the delete icon, the global read-write
        // permission or write access in the resource gets the full icon, read access gets the read
        // icon, and anything else gets the foreign icon.
        if( ressourceGroup == null )
        {
            iconName = "delete_16.gif";
        }
        else if( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE ) )
        {
            iconName = "resources_16.gif";
        }
        else if( HDUsersAndGroups.hasWritePermissionInResource( UserManager.getInstance().getCurrentUserAccountID(),
                                                                ressourceGroup ) )
        {
            iconName = "resources_16.gif";
        }
        else if( HDUsersAndGroups.hasReadPermissionInResource( UserManager.getInstance().getCurrentUserAccountID(),
                                                               ressourceGroup ) )
        {
            iconName = "resources_read_16.gif";
        }
        else
        {
            iconName = "resource_forign_16.gif";
        }
        return resolveImageURL( iconName, size );
    }

    /**
     * Get the resources, including deactivated ones, which are visible for <code>userAccount</code>
     *
     * @param userAccount the user account
     * @param checkReadWriteAllPermissions true to check read and read_write all permissions and return null if one of
     *            them matches, false otherwise
     * @return the resource id array, a empty array iff userAccount==null, null if the user has read/read_write all
     *         credentials
     */
    public int[] getResources( final UserAccount userAccount, boolean checkReadWriteAllPermissions )
    {
        // A null account yields an empty array, whereas null is returned below to mean
        // unrestricted, so callers must not treat the two alike.
        if( userAccount == null )
        {
            return new int[0];
        }
        // When asked, holding either the global read or the global read-write permission returns
        // null instead of listing every resource.
        if( checkReadWriteAllPermissions && SystemPermissionChecker.hasAnyPermission( userAccount,
                                                                                     new Permission[] { HdPermissions.TICKET_RESOURCES_READ,
                                                                                     HdPermissions.TICKET_RESOURCES_READ_WRITE } ) )
        {
            return null;
        }
        else
        {
            // Deactivated groups are included, so resources the user can reach still appear after
            // deactivation.
            Set<UserGroupInfo> allRessourceGroups = UserGroupManager.getInstance()
                                                                    .getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );
            return allRessourceGroups.stream().filter( r -> HDUsersAndGroups.hasAccessInResource( userAccount.getID(),
                                                                                                 r ) )
                                     .mapToInt( r -> (int)r.getValue( HDUsersAndGroups.RES_FIELD_ID ) )
                                     .toArray();
        }
    }

    /**
     * Get the resources, including deactivated ones, which are visible for <code>userAccount</code>
     *
     * @param userAccount the user account
     * @param checkReadWriteAllPermissions true to check read and read_write all permissions and return null if one of
     *            them matches, false otherwise
     * @return the resource GUID array, a empty array iff userAccount==null, null if the user has read/read_write all
     *         credentials
     */
    public GUID[] getResourceUUIDs( final UserAccount userAccount, boolean checkReadWriteAllPermissions )
    {
        // Same rules as getResources, but the result holds group GUIDs rather than integer
        // resource IDs.
        if( userAccount == null )
        {
            return new GUID[0];
        }
        if( checkReadWriteAllPermissions && SystemPermissionChecker.hasAnyPermission( userAccount,
                                                                                     new Permission[] { HdPermissions.TICKET_RESOURCES_READ,
                                                                                     HdPermissions.TICKET_RESOURCES_READ_WRITE } ) )
        {
            return null;
        }
        else
        {
            Set<UserGroupInfo> allRessourceGroups = UserGroupManager.getInstance()
                                                                    .getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );
            return allRessourceGroups.stream().filter( r -> HDUsersAndGroups.hasAccessInResource( userAccount.getID(),
                                                                                                 r ) )
                                     .map( UserGroupInfo::getID ).toArray( GUID[]::new );
        }
    }

}
