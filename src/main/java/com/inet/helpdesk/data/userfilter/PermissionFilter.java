/*
 * Resolves a typed text to a set of permissions once, in the constructor, and then scores each
 * user account against that fixed set. A permission matches by its key, ignoring case, or when its
 * display name or its category's display name contains the text. score gives 1 only to active
 * accounts that hold at least one matched permission, and 0 otherwise.
 */
package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.core.permissions.PermissionInCategoryMapper;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter for users with a specific permission.
 */
@Deprecated
public class PermissionFilter implements UserFilter
{

    /**
     * Starts empty and stays empty when the text is null, empty or matches no permission.
     */
    private Permission[] permissionsArray = new Permission[0];

    /**
     * Constructor for PermissionFilter.
     *
     * @param permissionName the Permission key, or a part of a permission or category display name
     */
    public PermissionFilter( String permissionName )
    {
        // A set, so a permission matched by more than one of the rules below is kept only once.
        Set<Permission> permissions = new HashSet<>();
        if( permissionName != null && permissionName.length() > 0 )
        {
            // Lowercased once so the contains checks below, which lowercase the names too, ignore
            // case; for example "read" matches a display name containing "Read".
            permissionName = permissionName.toLowerCase();
            for( Permission p : Permission.values() )
            {
                if( p.getKey().equalsIgnoreCase( permissionName ) )
                {
                    permissions.add( p );
                }
                else if( p.getDisplayName().toLowerCase().contains( permissionName ) )
                {
                    permissions.add( p );
                }
                else if( PermissionInCategoryMapper.getCategoryDisplayNameOfPermission( p )
                                                   .toLowerCase()
                                                   .contains( permissionName ) )
                {
                    permissions.add( p );
                }
            }
            if( permissions.size() == 0 )
            {
                // no matching permission found, keep the empty permission array
                return;
            }
        }
        this.permissionsArray = permissions.toArray( new Permission[permissions.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        // Inactive accounts score 0 no matter which permissions they hold.
        if( userAccount.isActive() )
        {
            return SystemPermissionChecker.hasAnyPermission( userAccount, permissionsArray ) ? 1 : 0;
        }
        else
        {
            return 0;
        }

    }
}
