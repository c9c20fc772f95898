// Stand-in for the platform's com.inet.usersandgroups.api.groups.PredefinedUserGroup, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

/**
 * A group that must always exist: the group manager creates it with the given ID, name, type and data when it is
 * missing. Registered as an extension; subclasses give the display name.
 */
public abstract class PredefinedUserGroup {

    private final UserGroupKey key;

    private final GUID id;

    private final MutableUserGroupData data;

    /**
     * @param key name and type of the group
     * @param id the fixed ID of the group
     * @param data the field values the group is created with
     */
    public PredefinedUserGroup( UserGroupKey key, GUID id, MutableUserGroupData data ) {
        if( key == null || id == null ) {
            throw new IllegalArgumentException( "key and ID of a predefined group must not be null" );
        }
        this.key = key;
        this.id = id;
        this.data = data == null ? new MutableUserGroupData() : data;
    }

    /**
     * @return name and type of the group
     */
    public UserGroupKey getKey() {
        return key;
    }

    /**
     * @return the fixed ID of the group
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return a copy of the field values the group is created with
     */
    public MutableUserGroupData getData() {
        return data.copy();
    }

    /**
     * @return the name shown for the group; its name unless overridden
     */
    public String getDisplayName() {
        return key.getName();
    }
}
