// Stand-in for the platform's com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence, written from its callers in this tree.
package com.inet.usersandgroups.api.groups.persistence;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Stores the user groups. Every changing method returns the group as stored afterwards. The group manager checks the
 * rules (types, restrictions, names) before it calls a method here.
 */
public interface UserGroupPersistence {

    /**
     * @param groupTypes all group types
     * @param associationMap which fields the groups of each type hold
     */
    void init( Set<GroupTypeDef> groupTypes, FieldAndGroupTypeAssociationMap associationMap );

    /**
     * @param groupID the ID of the new group
     * @param parentID the parent, null for a top level group
     * @param groupName the name
     * @param groupType the type
     * @param lastModified the time of the change
     * @param groupData the field values
     * @return the stored group
     */
    UserGroupInfo saveNew( GUID groupID, GUID parentID, String groupName, GroupType groupType, long lastModified, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param newGroupName the new name
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo setGroupName( GUID groupID, String newGroupName, long lastModified );

    /**
     * @param groupID the group
     * @param lastModified the time of the change
     * @param groupData the field values to set
     * @return the stored group
     */
    UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param lastModified the time of the change
     * @param membersToAdd users with the membership types they get
     * @param membersToRemove users with the membership types they lose, an empty set for the whole membership
     * @return the stored group
     */
    UserGroupInfo updateMembers( GUID groupID, long lastModified, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove );

    /**
     * @param groupID the group
     * @param lastModified the time of the change
     * @param permissionsToAdd keys of permissions the group gets
     * @param permissionsToRemove keys of permissions the group loses
     * @return the stored group
     */
    UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove );

    /**
     * @param groupID the group
     * @param parentID the new parent, null for a top level group
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo setParentGroup( GUID groupID, GUID parentID, long lastModified );

    /**
     * @param groupID the group to delete
     */
    void delete( GUID groupID );

    /**
     * Deletes all groups.
     */
    void deleteAll();

    /**
     * @param groupID the group
     * @param removeMembershipData true to remove its members too
     * @param lastModified the time of the change
     * @return the stored group
     */
    UserGroupInfo deactivate( GUID groupID, boolean removeMembershipData, long lastModified );

    /**
     * @param groupID the group
     * @return the stored group, null if there is none
     */
    UserGroupInfo load( GUID groupID );

    /**
     * @return iterates all stored groups
     */
    Iterator<UserGroupInfo> getUserGroupInfoIterator();
}
