// Stand-in for the platform's com.inet.usersandgroups.api.groups.UserGroupEventListener, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

/**
 * Told by the group manager after each change of a group; gets the group as it is after the change.
 */
public interface UserGroupEventListener {

    /**
     * @param groupInfo the new group
     */
    void groupCreated( UserGroupInfo groupInfo );

    /**
     * @param previousGroupName the name before
     * @param groupInfo the renamed group
     */
    void groupRenamed( String previousGroupName, UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group that got another parent
     */
    void groupParentChanged( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group whose field values or permissions changed
     */
    void groupDataUpdated( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group whose members changed
     */
    void groupMembersUpdated( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group as it was before it was deleted
     */
    void groupDeleted( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the deactivated group
     */
    void groupDeactivated( UserGroupInfo groupInfo );
}
