// Stand-in for the platform's com.inet.usersandgroups.api.groups.UserGroupInfo, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * An unchangeable snapshot of a user group: place in the tree, name, type, members, field values, permissions and
 * whether it is active.
 */
public class UserGroupInfo {

    private final GUID parentID;

    private final GUID id;

    private final String name;

    private final GroupType type;

    private final long lastModified;

    private final UserGroupMembership membership;

    private final MutableUserGroupData data;

    private final Set<Permission> permissions;

    private final boolean active;

    /**
     * @param parentID the ID of the parent group, null for a top level group
     * @param id the ID
     * @param name the name
     * @param type the type
     * @param lastModified the time of the last change in milliseconds
     * @param membership the members
     * @param data the field values
     * @param permissions the permissions
     * @param active false if the group is deactivated
     */
    protected UserGroupInfo( GUID parentID, GUID id, String name, GroupType type, long lastModified, UserGroupMembership membership,
                             MutableUserGroupData data, Set<Permission> permissions, boolean active ) {
        this.parentID = parentID;
        this.id = id;
        this.name = name;
        this.type = type;
        this.lastModified = lastModified;
        this.membership = membership == null ? new UserGroupMembership( Collections.emptySet() ) : membership;
        this.data = data == null ? new MutableUserGroupData() : data.copy();
        this.permissions = permissions == null ? Collections.emptySet() : Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.active = active;
    }

    /**
     * Creates the snapshot of a group.
     * @param parentID the ID of the parent group, null for a top level group
     * @param id the ID
     * @param name the name
     * @param type the type
     * @param lastModified the time of the last change in milliseconds
     * @param membership the members
     * @param data the field values
     * @param permissions the permissions
     * @param active false if the group is deactivated
     * @return the group
     */
    public static UserGroupInfo create( GUID parentID, GUID id, String name, GroupType type, long lastModified, UserGroupMembership membership,
                                        MutableUserGroupData data, Set<Permission> permissions, boolean active ) {
        return new UserGroupInfo( parentID, id, name, type, lastModified, membership, data, permissions, active );
    }

    /**
     * @param newMembership the members of the copy
     * @return a copy of this group with other members
     */
    public UserGroupInfo copyWith( UserGroupMembership newMembership ) {
        return new UserGroupInfo( parentID, id, name, type, lastModified, newMembership, data, permissions, active );
    }

    /**
     * @return the ID
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the ID as text
     */
    public String getKey() {
        return id.toString();
    }

    /**
     * @return true if the group has a parent group
     */
    public boolean hasParent() {
        return parentID != null;
    }

    /**
     * @return the ID of the parent group, null for a top level group
     */
    public GUID getParentID() {
        return parentID;
    }

    /**
     * @return name and type
     */
    public UserGroupKey getGroupKey() {
        return UserGroupKey.of( name, type );
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name shown: the display name of a predefined group of this ID, else the name
     */
    public String getDisplayName() {
        for( PredefinedUserGroup predefined : ServerPluginManager.getInstance().get( PredefinedUserGroup.class ) ) {
            if( predefined.getID().equals( id ) ) {
                return predefined.getDisplayName();
            }
        }
        return name;
    }

    /**
     * @return the type
     */
    public GroupType getType() {
        return type;
    }

    /**
     * @return true if the members come from an authentication source
     */
    public boolean isAuthenticationGroup() {
        return type == UsersAndGroups.GROUPTYPE_AUTH;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return false if the group is deactivated
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the permissions
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * @return the IDs of all members
     */
    public Set<GUID> getMemberIDs() {
        return membership.getMemberIDs();
    }

    /**
     * @param membershipType a membership type
     * @return the IDs of the members holding it
     */
    public Set<GUID> getMemberIDs( MembershipType membershipType ) {
        return membership.getMemberIDs( membershipType );
    }

    /**
     * @return true if the group has members
     */
    public boolean hasMembers() {
        return !membership.isEmpty();
    }

    /**
     * @param userID a user account ID
     * @return the membership types of the user, null if it is no member
     */
    public Set<MembershipType> getMembershipTypes( GUID userID ) {
        return membership.getMembershipTypes( userID );
    }

    /**
     * @param field a group field
     * @param <VALUE> the value type
     * @return the value of the field, its default value if the group does not hold the field
     */
    public <VALUE> VALUE getValue( UserGroupField<VALUE> field ) {
        if( data.containsField( field ) ) {
            return data.get( field );
        }
        return field.getDefaultValue();
    }

    /**
     * @return the fields the group holds
     */
    public Set<UserGroupField<Object>> getIncludedFields() {
        return data.getIncludedFields();
    }

    /**
     * @return the members
     */
    UserGroupMembership getMembership() {
        return membership;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        UserGroupInfo other = (UserGroupInfo)obj;
        return id.equals( other.id ) && lastModified == other.lastModified && active == other.active && Objects.equals( parentID, other.parentID )
                        && Objects.equals( name, other.name ) && membership.equals( other.membership ) && data.equals( other.data )
                        && permissions.equals( other.permissions );
    }

    @Override
    public int hashCode() {
        return Objects.hash( id, Long.valueOf( lastModified ) );
    }

    @Override
    public String toString() {
        return name + " (" + type + ", " + id + ")";
    }
}
