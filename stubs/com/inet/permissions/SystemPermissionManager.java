// Stand-in for the platform's com.inet.permissions.SystemPermissionManager, written from its callers in this tree.
package com.inet.permissions;

/**
 * Adds the system permissions of plug-ins.
 */
public class SystemPermissionManager {

    /**
     * Adds a permission; if one with the key exists it is returned.
     * @param key the key
     * @param category the key of its category
     * @param parentKey the key of the permission it depends on, or null
     * @param sortId the sort position
     * @param hidden true if it is not listed in {@link Permission#values()}
     * @param owner the class next to whose i18n bundle the display name is
     * @return the permission
     */
    public static Permission add( String key, String category, String parentKey, int sortId, boolean hidden, Class<?> owner ) {
        return Permission.add( key, category, parentKey, sortId, hidden, owner );
    }
}
