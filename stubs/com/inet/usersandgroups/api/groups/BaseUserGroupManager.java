// Stand-in for the platform's com.inet.usersandgroups.api.groups.BaseUserGroupManager, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef.GroupTypeRestrictions;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;

/**
 * The group manager over a {@link UserGroupPersistence}: keeps all groups in memory, checks the rules of their types
 * (restrictions, unique names, tree level, membership types) before each change, stores the change through the
 * persistence, updates the search index and tells the registered listeners.
 * <p>
 * Besides the registered group types it knows the built-in types (administrators, all users, standard, authentication)
 * and creates the built-in groups "administrators" and "all users" and every registered predefined group that is
 * missing. The groups are loaded in a background thread after {@link #init}, because the persistence may wait for the
 * database; every access waits until they are loaded.
 */
public class BaseUserGroupManager extends UserGroupManager {

    private final UserGroupPersistence persistence;

    private final UserGroupSearchEngine searchEngine;

    private final AuthGroupMembersProvider authGroupMembersProvider;

    private final Map<GUID, UserGroupInfo> groupInfoCache = new ConcurrentHashMap<>();

    private final List<UserGroupEventListener> listeners = new CopyOnWriteArrayList<>();

    private final Map<GroupType, GroupTypeDef> groupTypes = new LinkedHashMap<>();

    private final List<UserGroupField<Object>> groupFields = new ArrayList<>();

    private final List<PredefinedUserGroup> predefinedGroups = new ArrayList<>();

    private final CountDownLatch loaded = new CountDownLatch( 1 );

    private final Object writeLock = new Object();

    private UserGroupSearchDataCache searchDataCache;

    private volatile RuntimeException loadError;

    /**
     * @param persistence stores the groups
     * @param searchEngine the search index of the groups
     * @param authGroupMembersProvider gives the members of authentication groups
     */
    public BaseUserGroupManager( UserGroupPersistence persistence, UserGroupSearchEngine searchEngine, AuthGroupMembersProvider authGroupMembersProvider ) {
        if( persistence == null || searchEngine == null ) {
            throw new IllegalArgumentException( "persistence and search engine must not be null" );
        }
        this.persistence = persistence;
        this.searchEngine = searchEngine;
        this.authGroupMembersProvider = authGroupMembersProvider;
    }

    /**
     * Sets up the types and fields, inits the persistence, and starts loading the groups.
     * @param types the registered group types
     * @param fields the registered group fields
     * @param associations which fields the groups of each type hold
     * @param predefined the registered predefined groups
     * @throws IOException if the manager cannot be set up
     */
    public void init( List<GroupTypeDef> types, List<UserGroupField<Object>> fields, List<FieldAndGroupTypeAssociation> associations,
                      List<PredefinedUserGroup> predefined ) throws IOException {
        if( searchDataCache != null ) {
            throw new IllegalStateException( "group manager is already initialized" );
        }
        for( GroupTypeDef def : builtInGroupTypes() ) {
            groupTypes.put( def.getGroupType(), def );
        }
        if( types != null ) {
            types.forEach( def -> groupTypes.put( def.getGroupType(), def ) );
        }
        if( fields != null ) {
            groupFields.addAll( fields );
        }
        predefinedGroups.addAll( builtInGroups() );
        if( predefined != null ) {
            predefinedGroups.addAll( predefined );
        }
        persistence.init( new HashSet<>( groupTypes.values() ),
                          new FieldAndGroupTypeAssociationMap( associations == null ? Collections.emptyList() : associations, groupFields ) );
        searchDataCache = createSearchDataCache( groupInfoCache, Collections.unmodifiableList( groupFields ) );
        Thread loader = new Thread( this::load, "UserGroupLoader" );
        loader.setDaemon( true );
        loader.start();
    }

    /**
     * @param groupInfoCache the groups by ID, kept up to date by this manager
     * @param userGroupFields the group fields
     * @return the data of the group search index
     */
    protected UserGroupSearchDataCache createSearchDataCache( Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields ) {
        return new UserGroupSearchDataCache( groupInfoCache, userGroupFields );
    }

    private static List<GroupTypeDef> builtInGroupTypes() {
        List<GroupTypeDef> defs = new ArrayList<>();
        defs.add( new GroupTypeDef( 10, UsersAndGroups.GROUPTYPE_ADMIN, GroupTypeRestrictions.PreventCreation, GroupTypeRestrictions.PreventDeactivation,
                                    GroupTypeRestrictions.PreventRemoval, GroupTypeRestrictions.PreventRenaming ) {
        } );
        defs.add( new GroupTypeDef( 20, UsersAndGroups.GROUPTYPE_ALLUSERS, GroupTypeRestrictions.PreventCreation, GroupTypeRestrictions.PreventDeactivation,
                                    GroupTypeRestrictions.PreventRemoval, GroupTypeRestrictions.PreventRenaming,
                                    GroupTypeRestrictions.PreventMembershipEditing ) {
        } );
        defs.add( new GroupTypeDef( 100, UsersAndGroups.GROUPTYPE_STANDARD ) {
        } );
        defs.add( new GroupTypeDef( 200, UsersAndGroups.GROUPTYPE_AUTH, GroupTypeRestrictions.PreventMembershipEditing ) {
        } );
        return defs;
    }

    private static List<PredefinedUserGroup> builtInGroups() {
        return Arrays.asList( new PredefinedUserGroup( UsersAndGroups.GROUP_ADMINISTRATORS, UsersAndGroups.GROUPID_ADMIN, new MutableUserGroupData() ) {
        }, new PredefinedUserGroup( UsersAndGroups.GROUP_ALLUSERS, UsersAndGroups.GROUPID_ALLUSERS, new MutableUserGroupData() ) {
        } );
    }

    /**
     * Loads all groups, creates the missing predefined ones and builds the search index.
     */
    private void load() {
        try {
            Iterator<UserGroupInfo> iterator = persistence.getUserGroupInfoIterator();
            while( iterator.hasNext() ) {
                UserGroupInfo info = iterator.next();
                if( info != null ) {
                    groupInfoCache.put( info.getID(), info );
                }
            }
            for( PredefinedUserGroup predefined : predefinedGroups ) {
                if( !groupInfoCache.containsKey( predefined.getID() ) && groupTypes.containsKey( predefined.getKey().getType() ) ) {
                    UserGroupInfo info = persistence.saveNew( predefined.getID(), null, predefined.getKey().getName(), predefined.getKey().getType(),
                                                              System.currentTimeMillis(), predefined.getData() );
                    groupInfoCache.put( info.getID(), info );
                }
            }
            searchEngine.init( searchDataCache );
        } catch( RuntimeException ex ) {
            UsersAndGroups.LOGGER.error( ex );
            loadError = ex;
        } finally {
            loaded.countDown();
        }
    }

    /**
     * Waits until the groups are loaded.
     */
    private void awaitLoaded() {
        try {
            loaded.await();
        } catch( InterruptedException ex ) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException( "interrupted while waiting for the user groups", ex );
        }
        if( loadError != null ) {
            throw new IllegalStateException( "the user groups could not be loaded", loadError );
        }
    }

    private GroupTypeDef getTypeDefOrThrow( GroupType groupType ) {
        GroupTypeDef def = groupType == null ? null : groupTypes.get( groupType );
        if( def == null ) {
            throw new IllegalArgumentException( "unsupported group type: " + groupType );
        }
        return def;
    }

    private UserGroupInfo getGroupOrThrow( GUID groupID ) {
        UserGroupInfo info = groupID == null ? null : groupInfoCache.get( groupID );
        if( info == null ) {
            throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", groupID ) );
        }
        return info;
    }

    private static void throwIfRestricted( GroupTypeDef def, GroupTypeRestrictions restriction, UserGroupInfo group ) {
        if( def.hasRestriction( restriction ) ) {
            throw new IllegalStateException( String.format( "%s is not allowed for groups of type \"%s\" (%s)", restriction, def.getGroupType().getName(),
                                                            group == null ? "new group" : group.getID().toString() ) );
        }
    }

    private void throwIfNameInvalid( GroupTypeDef def, String groupName, GUID ownID ) {
        if( groupName == null || groupName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "group name must not be empty" );
        }
        if( !def.allowsNonUniqueNames() ) {
            for( UserGroupInfo info : groupInfoCache.values() ) {
                if( info.isActive() && info.getType() == def.getGroupType() && groupName.equalsIgnoreCase( info.getName() ) && !info.getID().equals( ownID ) ) {
                    throw new IllegalArgumentException( String.format( "a group of type \"%s\" with the name \"%s\" exists already", def.getGroupType().getName(),
                                                                       groupName ) );
                }
            }
        }
    }

    private void validateData( MutableUserGroupData groupData ) {
        if( groupData != null ) {
            for( UserGroupField<Object> field : groupData.getIncludedFields() ) {
                field.validate( groupData.get( field ) );
            }
        }
    }

    /**
     * @return the level of the group in its tree, 1 for a top level group
     */
    private int levelOf( UserGroupInfo group ) {
        int level = 1;
        Set<GUID> seen = new HashSet<>();
        for( UserGroupInfo g = group; g.hasParent() && seen.add( g.getID() ); ) {
            g = groupInfoCache.get( g.getParentID() );
            if( g == null ) {
                break;
            }
            level++;
        }
        return level;
    }

    /**
     * @return the number of levels of the subtree below and including the group
     */
    private int depthOf( GUID groupID, Set<GUID> seen ) {
        int depth = 1;
        if( !seen.add( groupID ) ) {
            return depth;
        }
        for( UserGroupInfo child : groupInfoCache.values() ) {
            if( groupID.equals( child.getParentID() ) ) {
                depth = Math.max( depth, 1 + depthOf( child.getID(), seen ) );
            }
        }
        return depth;
    }

    private void throwIfParentInvalid( GroupTypeDef def, GUID groupID, GUID parentID ) {
        if( parentID == null ) {
            return;
        }
        UserGroupInfo parent = getGroupOrThrow( parentID );
        if( groupID != null ) {
            for( UserGroupInfo g = parent; g != null; g = g.hasParent() ? groupInfoCache.get( g.getParentID() ) : null ) {
                if( g.getID().equals( groupID ) ) {
                    throw new IllegalArgumentException( "a group cannot be placed below itself or one of its descendants" );
                }
            }
        }
        int depth = groupID == null ? 1 : depthOf( groupID, new HashSet<>() );
        if( levelOf( parent ) + depth > def.getMaxTreeLevel() ) {
            throw new IllegalArgumentException( String.format( "groups of type \"%s\" allow at most %d levels", def.getGroupType().getName(), def.getMaxTreeLevel() ) );
        }
    }

    /**
     * Puts the stored group into the cache and the search index.
     */
    private void cacheChanged( UserGroupInfo oldInfo, UserGroupInfo newInfo ) {
        groupInfoCache.put( newInfo.getID(), newInfo );
        if( oldInfo == null ) {
            searchDataCache.groupAdded( newInfo );
        } else {
            searchDataCache.groupChanged( oldInfo, newInfo );
        }
    }

    private void fire( Consumer<UserGroupEventListener> event ) {
        for( UserGroupEventListener listener : listeners ) {
            try {
                event.accept( listener );
            } catch( RuntimeException ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        }
    }

    @Override
    public GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData groupData ) {
        return createGroup( null, groupName, groupType, groupData );
    }

    @Override
    public GUID createGroup( GUID parentID, String groupName, GroupType groupType, MutableUserGroupData groupData ) {
        awaitLoaded();
        GroupTypeDef def = getTypeDefOrThrow( groupType );
        UserGroupInfo info;
        synchronized( writeLock ) {
            throwIfRestricted( def, GroupTypeRestrictions.PreventCreation, null );
            throwIfNameInvalid( def, groupName, null );
            throwIfParentInvalid( def, null, parentID );
            validateData( groupData );
            info = persistence.saveNew( new GUID(), parentID, groupName, groupType, System.currentTimeMillis(),
                                        groupData == null ? new MutableUserGroupData() : groupData );
            cacheChanged( null, info );
        }
        fire( listener -> listener.groupCreated( info ) );
        return info.getID();
    }

    @Override
    public void setParentGroup( GUID groupID, GUID parentID ) {
        awaitLoaded();
        UserGroupInfo info;
        synchronized( writeLock ) {
            UserGroupInfo old = getGroupOrThrow( groupID );
            throwIfParentInvalid( getTypeDefOrThrow( old.getType() ), groupID, parentID );
            info = persistence.setParentGroup( groupID, parentID, System.currentTimeMillis() );
            cacheChanged( old, info );
        }
        fire( listener -> listener.groupParentChanged( info ) );
    }

    @Override
    public void deleteGroup( GUID groupID ) {
        awaitLoaded();
        UserGroupInfo old;
        List<UserGroupInfo> movedChildren = new ArrayList<>();
        synchronized( writeLock ) {
            old = getGroupOrThrow( groupID );
            throwIfRestricted( getTypeDefOrThrow( old.getType() ), GroupTypeRestrictions.PreventRemoval, old );
            // the child groups move up to the parent of the deleted group
            for( UserGroupInfo child : new ArrayList<>( groupInfoCache.values() ) ) {
                if( groupID.equals( child.getParentID() ) ) {
                    UserGroupInfo moved = persistence.setParentGroup( child.getID(), old.getParentID(), System.currentTimeMillis() );
                    cacheChanged( child, moved );
                    movedChildren.add( moved );
                }
            }
            persistence.delete( groupID );
            groupInfoCache.remove( groupID );
            searchDataCache.groupRemoved( old );
        }
        movedChildren.forEach( moved -> fire( listener -> listener.groupParentChanged( moved ) ) );
        fire( listener -> listener.groupDeleted( old ) );
    }

    @Override
    public void deactivateGroup( GUID groupID, boolean removeMembershipData ) {
        awaitLoaded();
        UserGroupInfo info;
        synchronized( writeLock ) {
            UserGroupInfo old = getGroupOrThrow( groupID );
            throwIfRestricted( getTypeDefOrThrow( old.getType() ), GroupTypeRestrictions.PreventDeactivation, old );
            info = persistence.deactivate( groupID, removeMembershipData, System.currentTimeMillis() );
            cacheChanged( old, info );
        }
        fire( listener -> listener.groupDeactivated( info ) );
    }

    @Override
    public void renameGroup( GUID groupID, String newGroupName ) {
        awaitLoaded();
        UserGroupInfo old;
        UserGroupInfo info;
        synchronized( writeLock ) {
            old = getGroupOrThrow( groupID );
            GroupTypeDef def = getTypeDefOrThrow( old.getType() );
            throwIfRestricted( def, GroupTypeRestrictions.PreventRenaming, old );
            throwIfNameInvalid( def, newGroupName, groupID );
            info = persistence.setGroupName( groupID, newGroupName, System.currentTimeMillis() );
            cacheChanged( old, info );
        }
        fire( listener -> listener.groupRenamed( old.getName(), info ) );
    }

    @Override
    public void addUserToGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
        Map<GUID, Set<MembershipType>> toAdd = new HashMap<>();
        toAdd.put( userAccountID, new HashSet<>( Arrays.asList( membershipTypes ) ) );
        updateGroupMembers( groupID, toAdd, Collections.emptyMap() );
    }

    @Override
    public void removeUserFromGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
        Map<GUID, Set<MembershipType>> toRemove = new HashMap<>();
        toRemove.put( userAccountID, new HashSet<>( Arrays.asList( membershipTypes ) ) );
        updateGroupMembers( groupID, Collections.emptyMap(), toRemove );
    }

    @Override
    public void updateGroupData( GUID groupID, MutableUserGroupData groupData ) {
        awaitLoaded();
        UserGroupInfo info;
        synchronized( writeLock ) {
            UserGroupInfo old = getGroupOrThrow( groupID );
            validateData( groupData );
            info = persistence.updateGroupData( groupID, System.currentTimeMillis(), groupData == null ? new MutableUserGroupData() : groupData );
            cacheChanged( old, info );
        }
        fire( listener -> listener.groupDataUpdated( info ) );
    }

    @Override
    public void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove ) {
        awaitLoaded();
        UserGroupInfo info;
        synchronized( writeLock ) {
            UserGroupInfo old = getGroupOrThrow( groupID );
            GroupTypeDef def = getTypeDefOrThrow( old.getType() );
            throwIfRestricted( def, GroupTypeRestrictions.PreventMembershipEditing, old );
            for( Map<GUID, Set<MembershipType>> map : Arrays.asList( membersToAdd, membersToRemove ) ) {
                if( map != null ) {
                    for( Set<MembershipType> types : map.values() ) {
                        if( types != null && !def.getMembershipTypes().containsAll( types ) ) {
                            throw new IllegalArgumentException( "membership types " + types + " are not allowed for groups of type \"" + def.getGroupType().getName() + "\"" );
                        }
                    }
                }
            }
            info = persistence.updateMembers( groupID, System.currentTimeMillis(), membersToAdd == null ? Collections.emptyMap() : membersToAdd,
                                              membersToRemove == null ? Collections.emptyMap() : membersToRemove );
            cacheChanged( old, info );
        }
        fire( listener -> listener.groupMembersUpdated( info ) );
    }

    @Override
    public void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo,
                                           Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom ) {
        if( groupsToRemoveUserFrom != null ) {
            groupsToRemoveUserFrom.forEach( ( groupID, types ) -> updateGroupMembers( groupID, Collections.emptyMap(),
                                                                                      Collections.singletonMap( userAccountID, types ) ) );
        }
        if( groupsToAddUserTo != null ) {
            groupsToAddUserTo.forEach( ( groupID, types ) -> updateGroupMembers( groupID, Collections.singletonMap( userAccountID, types ),
                                                                                 Collections.emptyMap() ) );
        }
    }

    @Override
    public void updateGroupPermissions( GUID groupID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove ) {
        awaitLoaded();
        UserGroupInfo info;
        synchronized( writeLock ) {
            UserGroupInfo old = getGroupOrThrow( groupID );
            Set<String> add = permissionsToAdd == null ? Collections.emptySet() : permissionsToAdd.stream().map( Permission::getKey ).collect( Collectors.toSet() );
            Set<String> remove = permissionsToRemove == null ? Collections.emptySet()
                            : permissionsToRemove.stream().map( Permission::getKey ).collect( Collectors.toSet() );
            info = persistence.updatePermissions( groupID, System.currentTimeMillis(), add, remove );
            cacheChanged( old, info );
        }
        fire( listener -> listener.groupDataUpdated( info ) );
    }

    @Override
    public void removeUserFromAllGroups( GUID userAccountID ) {
        awaitLoaded();
        List<UserGroupInfo> changed = new ArrayList<>();
        synchronized( writeLock ) {
            for( UserGroupInfo old : new ArrayList<>( groupInfoCache.values() ) ) {
                if( old.getMembership().contains( userAccountID ) ) {
                    UserGroupInfo info = persistence.updateMembers( old.getID(), System.currentTimeMillis(), Collections.emptyMap(),
                                                                    Collections.singletonMap( userAccountID, Collections.emptySet() ) );
                    cacheChanged( old, info );
                    changed.add( info );
                }
            }
        }
        changed.forEach( info -> fire( listener -> listener.groupMembersUpdated( info ) ) );
    }

    @Override
    public Map<String, String> getAllGroupDisplayNames() {
        Map<String, String> names = new HashMap<>();
        getAllGroups().forEach( group -> names.put( group.getID().toString(), group.getDisplayName() ) );
        return names;
    }

    @Override
    public Set<UserGroupInfo> getAllGroups() {
        awaitLoaded();
        return groupInfoCache.values().stream().filter( UserGroupInfo::isActive ).collect( Collectors.toCollection( HashSet::new ) );
    }

    @Override
    public Set<UserGroupInfo> getAllGroupsIncludingDeactivated() {
        awaitLoaded();
        return new HashSet<>( groupInfoCache.values() );
    }

    @Override
    public Set<UserGroupInfo> getGroups( GroupType groupType ) {
        awaitLoaded();
        return groupInfoCache.values().stream().filter( g -> g.isActive() && g.getType() == groupType ).collect( Collectors.toCollection( HashSet::new ) );
    }

    @Override
    public Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType groupType ) {
        awaitLoaded();
        return groupInfoCache.values().stream().filter( g -> g.getType() == groupType ).collect( Collectors.toCollection( HashSet::new ) );
    }

    /**
     * The groups the user is a member of, the authentication groups whose source lists the user, and the all users
     * group, which every user belongs to.
     */
    @Override
    public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean includeDeactivated, boolean includeInheritedMembership ) {
        awaitLoaded();
        Set<UserGroupInfo> result = new HashSet<>();
        if( userAccountID == null ) {
            return result;
        }
        for( UserGroupInfo group : groupInfoCache.values() ) {
            if( (includeDeactivated || group.isActive()) && group.getMembership().contains( userAccountID ) ) {
                result.add( group );
            }
        }
        if( includeInheritedMembership ) {
            for( UserGroupInfo group : new ArrayList<>( result ) ) {
                GroupTypeDef def = groupTypes.get( group.getType() );
                if( def != null && def.inheritsMembershipsFromParent() ) {
                    for( UserGroupInfo descendant : UserGroupTreeUtils.findDescendantGroups( group, groupInfoCache.values(), includeDeactivated ).getDescendantGroups() ) {
                        result.add( descendant );
                    }
                }
            }
        }
        if( authGroupMembersProvider != null ) {
            for( UserGroupInfo group : groupInfoCache.values() ) {
                if( group.isAuthenticationGroup() && (includeDeactivated || group.isActive()) ) {
                    Set<GUID> members = authGroupMembersProvider.getAuthGroupMemberIDs( group.getName() );
                    if( members != null && members.contains( userAccountID ) ) {
                        result.add( group );
                    }
                }
            }
        }
        UserGroupInfo allUsers = groupInfoCache.get( UsersAndGroups.GROUPID_ALLUSERS );
        if( allUsers != null ) {
            result.add( allUsers );
        }
        return result;
    }

    @Override
    public UserGroupInfo getGroup( GUID groupID ) {
        awaitLoaded();
        return groupID == null ? null : groupInfoCache.get( groupID );
    }

    @Override
    public UserGroupInfo getGroup( String groupName, GroupType groupType ) {
        awaitLoaded();
        for( UserGroupInfo group : groupInfoCache.values() ) {
            if( group.isActive() && group.getType() == groupType && group.getName() != null && group.getName().equalsIgnoreCase( groupName ) ) {
                return group;
            }
        }
        return null;
    }

    @Override
    public void registerListener( UserGroupEventListener listener ) {
        if( listener != null && !listeners.contains( listener ) ) {
            listeners.add( listener );
        }
    }

    @Override
    public void unregisterListener( UserGroupEventListener listener ) {
        listeners.remove( listener );
    }

    /**
     * @return the group fields
     */
    public List<UserGroupField<?>> getAllFields() {
        return new ArrayList<>( groupFields );
    }

    /**
     * @param fieldKey the key of a group field
     * @return the field, null if there is none of this key
     */
    public UserGroupField<Object> getField( String fieldKey ) {
        for( UserGroupField<Object> field : groupFields ) {
            if( field.getKey().equals( fieldKey ) ) {
                return field;
            }
        }
        return null;
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        awaitLoaded();
        return searchEngine.getSearchEngine();
    }

    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                      SearchID searchID ) {
        awaitLoaded();
        return searchEngine.search( phrase, additionalExpressions, boostingExpressions, maxResults, searchID );
    }
}
