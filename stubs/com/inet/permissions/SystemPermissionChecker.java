// Stand-in for the platform's com.inet.permissions.SystemPermissionChecker, written from its callers in this tree.
package com.inet.permissions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Answers whether an account has system permissions: its own, those of its groups and of the group of all users.
 * Administrators and members of the administrators group have all; with system permissions switched off every
 * account has all. A permission with a parent counts only if the parent is granted too.
 */
public class SystemPermissionChecker {

    /**
     * Whether system permissions are switched on.
     */
    public static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    /**
     * @return true if system permissions are switched on
     */
    public static boolean isSystemPermissionsEnabled() {
        return Boolean.TRUE.equals( SYSTEMPERMISSION_ENABLED.get() );
    }

    /**
     * @param permission a permission
     * @return true if the current user has it
     */
    public static boolean checkAccess( Permission permission ) {
        return hasAnyPermission( UserManager.getInstance().getCurrentUserAccount(), permission );
    }

    /**
     * @param accountID the id of an account
     * @param permissions the permissions
     * @return true if the account exists and has at least one of them
     */
    public static boolean hasAnyPermission( GUID accountID, Permission... permissions ) {
        return accountID != null && hasAnyPermission( UserManager.getInstance().getUserAccount( accountID ), permissions );
    }

    /**
     * @param account an account, can be null
     * @param permissions the permissions
     * @return true if the account is not null and has at least one of them
     */
    public static boolean hasAnyPermission( UserAccount account, Permission... permissions ) {
        return account != null && hasAnyPermission( new PermissionCheckScope( account ), permissions );
    }

    /**
     * @param scope the account and groups to look at
     * @param permissions the permissions
     * @return true if the scope's account has at least one of them
     */
    public static boolean hasAnyPermission( PermissionCheckScope scope, Permission... permissions ) {
        UserAccount account = scope.getUserAccount();
        if( account == null || !account.isActive() ) {
            return false;
        }
        if( account.getAccountType() == UserAccountType.Administrator || !isSystemPermissionsEnabled() ) {
            return true;
        }
        Set<Permission> granted = new HashSet<>( account.getPermissions() );
        boolean hasAllUsersGroup = false;
        for( UserGroupInfo group : scope.getUserGroups() ) {
            hasAllUsersGroup |= UsersAndGroups.GROUPID_ALLUSERS.equals( group.getID() );
            if( !group.isActive() ) {
                continue;
            }
            if( UsersAndGroups.GROUPTYPE_ADMIN.equals( group.getType() ) ) {
                return true;
            }
            granted.addAll( group.getPermissions() );
        }
        UserGroupInfo allUsers = hasAllUsersGroup ? null : scope.getAllUsersGroup();
        if( allUsers != null ) {
            granted.addAll( allUsers.getPermissions() );
        }
        for( Permission permission : permissions ) {
            if( isGranted( permission, granted ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param permissions the permissions
     * @return the ids of all active accounts that have at least one of them
     */
    public static Set<GUID> getAllUsersWithAnyPermission( Permission... permissions ) {
        Set<GUID> result = new HashSet<>();
        UserManager manager = UserManager.getInstance();
        for( Iterator<GUID> it = manager.getIteratorOverUserAccountIDs(); it.hasNext(); ) {
            GUID id = it.next();
            if( hasAnyPermission( manager.getUserAccount( id ), permissions ) ) {
                result.add( id );
            }
        }
        return result;
    }

    private static boolean isGranted( Permission permission, Set<Permission> granted ) {
        Set<String> seen = new HashSet<>();
        for( Permission p = permission; p != null; p = p.getParentKey() == null ? null : Permission.valueOfExistingOrCreate( p.getParentKey() ) ) {
            if( !seen.add( p.getKey() ) ) {
                break;
            }
            if( !granted.contains( p ) ) {
                return false;
            }
        }
        return true;
    }
}
