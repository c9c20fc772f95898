// Stand-in for the platform's com.inet.usersandgroups.api.groups.UserGroupManager, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserGroupManagerFactory;

/**
 * Manages the user groups. The instance is the manager that the registered {@link UserGroupManagerFactory} creates on
 * first use.
 */
public abstract class UserGroupManager {

    private static volatile UserGroupManager instance;

    private static final ThreadLocal<Boolean> CREATING = new ThreadLocal<>();

    /**
     * @return the group manager, created by the registered factory on the first call
     * @throws IllegalStateException if no factory is registered, or if called while the manager is created
     */
    public static UserGroupManager getInstance() {
        UserGroupManager manager = instance;
        if( manager != null ) {
            return manager;
        }
        synchronized( UserGroupManager.class ) {
            if( instance == null ) {
                if( Boolean.TRUE.equals( CREATING.get() ) ) {
                    throw new IllegalStateException( "the user group manager is being created" );
                }
                CREATING.set( Boolean.TRUE );
                try {
                    UserGroupManagerFactory factory = ServerPluginManager.getInstance().getSingleInstance( UserGroupManagerFactory.class );
                    if( factory == null ) {
                        throw new IllegalStateException( "no UserGroupManagerFactory is registered" );
                    }
                    // one manager serves as both instances, so it works on the original data
                    instance = factory.createManager( true, ServerPluginManager.getInstance().getOptionalInstance( SearchIndexVeto.class ) );
                } finally {
                    CREATING.remove();
                }
            }
            return instance;
        }
    }

    /**
     * The manager that works on the original data also while a search index recovery runs. There is no recovery mode
     * here, so this is the same manager as {@link #getInstance()}.
     * @return the group manager
     */
    public static UserGroupManager getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * @param groupName the name
     * @param groupType the type
     * @param groupData the field values
     * @return the ID of the new top level group
     */
    public abstract GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData groupData );

    /**
     * @param parentID the ID of the parent group, null for a top level group
     * @param groupName the name
     * @param groupType the type
     * @param groupData the field values
     * @return the ID of the new group
     */
    public abstract GUID createGroup( GUID parentID, String groupName, GroupType groupType, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param parentID the new parent, null to make it a top level group
     */
    public abstract void setParentGroup( GUID groupID, GUID parentID );

    /**
     * @param groupID the group to delete
     */
    public abstract void deleteGroup( GUID groupID );

    /**
     * @param groupID the group to deactivate
     * @param removeMembershipData true to remove its members too
     */
    public abstract void deactivateGroup( GUID groupID, boolean removeMembershipData );

    /**
     * @param groupID the group
     * @param newGroupName the new name
     */
    public abstract void renameGroup( GUID groupID, String newGroupName );

    /**
     * @param userAccountID the user
     * @param groupID the group
     * @param membershipTypes the membership types the user gets
     */
    public abstract void addUserToGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes );

    /**
     * @param userAccountID the user
     * @param groupID the group
     * @param membershipTypes the membership types to take away; none to remove the user from the group
     */
    public abstract void removeUserFromGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes );

    /**
     * @param groupID the group
     * @param groupData the field values to set; other fields keep their values
     */
    public abstract void updateGroupData( GUID groupID, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param membersToAdd users with the membership types they get
     * @param membersToRemove users with the membership types they lose; an empty set removes the user
     */
    public abstract void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove );

    /**
     * @param userAccountID the user
     * @param groupsToAddUserTo groups with the membership types the user gets there
     * @param groupsToRemoveUserFrom groups with the membership types the user loses there
     */
    public abstract void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo,
                                                    Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom );

    /**
     * @param groupID the group
     * @param permissionsToAdd permissions the group gets
     * @param permissionsToRemove permissions the group loses
     */
    public abstract void updateGroupPermissions( GUID groupID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove );

    /**
     * @param userAccountID the user to remove from every group
     */
    public abstract void removeUserFromAllGroups( GUID userAccountID );

    /**
     * @return the display names of all active groups by their ID as text
     */
    public abstract Map<String, String> getAllGroupDisplayNames();

    /**
     * @return all active groups
     */
    public abstract Set<UserGroupInfo> getAllGroups();

    /**
     * @return all groups, deactivated ones included
     */
    public abstract Set<UserGroupInfo> getAllGroupsIncludingDeactivated();

    /**
     * @param groupType a type
     * @return the active groups of the type
     */
    public abstract Set<UserGroupInfo> getGroups( GroupType groupType );

    /**
     * @param groupType a type
     * @return the groups of the type, deactivated ones included
     */
    public abstract Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType groupType );

    /**
     * @param userAccountID the user
     * @param includeDeactivated true to include deactivated groups
     * @param includeInheritedMembership true to include the child groups of types that inherit memberships
     * @return the groups of the user
     */
    public abstract Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean includeDeactivated, boolean includeInheritedMembership );

    /**
     * @param userAccountID the user
     * @return the active groups the user is a member of
     */
    public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID ) {
        return getGroupsForUser( userAccountID, false, false );
    }

    /**
     * @param userAccountID the user
     * @return the groups the user is a member of, deactivated ones included
     */
    public Set<UserGroupInfo> getGroupsForUserIncludingDeactivated( GUID userAccountID ) {
        return getGroupsForUser( userAccountID, true, false );
    }

    /**
     * @param groupID the ID
     * @return the group, null if there is none
     */
    public abstract UserGroupInfo getGroup( GUID groupID );

    /**
     * @param groupName the name
     * @param groupType the type
     * @return the active group of this name and type, null if there is none
     */
    public abstract UserGroupInfo getGroup( String groupName, GroupType groupType );

    /**
     * @param key name and type
     * @return the active group of this name and type, null if there is none
     */
    public UserGroupInfo getGroup( UserGroupKey key ) {
        return getGroup( key.getName(), key.getType() );
    }

    /**
     * @param group a group
     * @return the display names of the group's ancestors and the group, from the top, separated by " / "
     */
    public String getFullDisplayName( UserGroupInfo group ) {
        Deque<String> names = new ArrayDeque<>();
        Set<GUID> seen = new HashSet<>();
        for( UserGroupInfo g = group; g != null && seen.add( g.getID() ); g = g.hasParent() ? getGroup( g.getParentID() ) : null ) {
            names.addFirst( g.getDisplayName() );
        }
        return String.join( " / ", names );
    }

    /**
     * @param listener told about each change of a group
     */
    public abstract void registerListener( UserGroupEventListener listener );

    /**
     * @param listener a registered listener
     */
    public abstract void unregisterListener( UserGroupEventListener listener );

    /**
     * @return the search index of the groups
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * @param phrase the typed search phrase
     * @param additionalExpressions conditions every hit must meet too
     * @param boostingExpressions conditions that move hits up
     * @param maxResults the most hits to return
     * @param searchID identifies the search, may be null
     * @return the hits
     */
    public abstract SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions,
                                               int maxResults, SearchID searchID );
}
