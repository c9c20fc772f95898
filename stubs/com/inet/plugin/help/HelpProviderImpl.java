// Stand-in for the platform's com.inet.plugin.help.HelpProviderImpl, written from its callers in this tree.
package com.inet.plugin.help;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Provides the help pages below a key. A page is visible to users with one of the permissions; a null permission
 * means everybody.
 */
public abstract class HelpProviderImpl
{
    private final String       key;

    private final int          priority;

    private final Permission[] permissions;

    /**
     * @param key the key of the help pages
     * @param priority the sort order
     * @param permissions the permissions of which the user needs one; a null entry means no permission is needed
     */
    protected HelpProviderImpl( String key, int priority, Permission[] permissions )
    {
        this.key = key;
        this.priority = priority;
        this.permissions = permissions.clone();
    }

    /**
     * @param helpPage a page of this provider
     * @return true if the current user may see it
     */
    public boolean isVisible( HelpPage helpPage )
    {
        for( Permission permission : permissions ) {
            if( permission == null ) {
                return true;
            }
        }
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        return user != null && SystemPermissionChecker.hasAnyPermission( user, permissions );
    }
}
