// Stand-in for the platform's com.inet.usersandgroups.api.user.UserAccountType, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import com.inet.usersandgroups.UsersAndGroups;

/**
 * The kind of a user account. Administrators have all permissions.
 */
public enum UserAccountType {
    Standard, Administrator, Guest;

    /**
     * @return the display name in the current locale
     */
    public String getDisplayName() {
        String key = "accounttype." + name().toLowerCase();
        String text = UsersAndGroups.MSG.getMsg( key );
        return text == null || text.equals( key ) ? name() : text;
    }
}
