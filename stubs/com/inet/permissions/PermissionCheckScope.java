// Stand-in for the platform's com.inet.permissions.PermissionCheckScope, written from its callers in this tree.
package com.inet.permissions;

import java.util.Collections;
import java.util.Set;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The account and groups whose permissions a permission check looks at.
 */
public class PermissionCheckScope {

    private final UserAccount      account;

    private final UserGroupManager groupManager;

    /**
     * A scope for subclasses that give account and groups themselves.
     */
    public PermissionCheckScope() {
        this( null, null );
    }

    /**
     * A scope of an account and its groups from the current group manager.
     * @param account the account
     */
    public PermissionCheckScope( UserAccount account ) {
        this( account, null );
    }

    /**
     * A scope of an account and its groups from the given group manager.
     * @param account the account
     * @param groupManager the group manager, null for the current one
     */
    public PermissionCheckScope( UserAccount account, UserGroupManager groupManager ) {
        this.account = account;
        this.groupManager = groupManager;
    }

    /**
     * @return the account to check
     */
    public UserAccount getUserAccount() {
        return account;
    }

    /**
     * @return the groups of the account
     */
    public Set<UserGroupInfo> getUserGroups() {
        UserAccount user = getUserAccount();
        if( user == null ) {
            return Collections.emptySet();
        }
        return getGroupManager().getGroupsForUser( user.getID() );
    }

    /**
     * @return the group of all users
     */
    public UserGroupInfo getAllUsersGroup() {
        return getGroupManager().getGroup( UsersAndGroups.GROUPID_ALLUSERS );
    }

    private UserGroupManager getGroupManager() {
        return groupManager != null ? groupManager : UserGroupManager.getInstance();
    }
}
