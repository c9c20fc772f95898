/*
 * Gives the first user account passed in all `Permission` values and membership in the
 * administrators group. Later calls on the same handler do nothing.
 */
package com.inet.helpdesk.login;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirstUserPermissionsHandler {
    
    /**
     * Kept per instance and never persisted, so a new handler grants again. It is cleared only
     * after both updates return; an exception leaves it set for the next call.
     */
    private boolean isFirst = true;
    
    public void giveFirstUserAllPermissions( GUID userAccountID, UserManager userManager, UserGroupManager groupManager) {
        if (!isFirst) {
            return;
        }
        
        Set<Permission> permissionsToAdd = new HashSet<>( Arrays.asList( Permission.values() ) );
        userManager.updateUserPermissions(userAccountID, permissionsToAdd, Collections.emptySet());
        // The group is found by the administrators group's name together with the admin group
        // type.
        GUID groupId = groupManager.getGroup( UsersAndGroups.GROUP_ADMINISTRATORS.getName(), UsersAndGroups.GROUPTYPE_ADMIN ).getID();
        groupManager.addUserToGroup(userAccountID, groupId, new MembershipType[0]);
        
        isFirst = false;
    }
}
