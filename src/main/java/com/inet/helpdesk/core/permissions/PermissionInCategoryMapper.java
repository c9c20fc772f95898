package com.inet.helpdesk.core.permissions;

import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;

import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper Class to handle the assignment of some permissions to an existing category like "Reports" instead of their
 Permission-default-group.
 Keep in Mind you find the names of the categories in the i18n via
 "PermissionCategories.helpDesk-reports"->Here are Reports
 */
public class PermissionInCategoryMapper {

    /**
     * The keys are permission keys, and the values must appear in the i18n file as
     * "PermissionCategories.<value>".
     */
    private static HashMap<String, String> ALTERNATIVE_CATEGORIES = new HashMap<String, String>(){
        {
            // place here all permission keys whose categories are to be changed. The label-string (value) must exist in the keys in the i18n
            put( "configuration", "helpDesk-administration" );
            put( "scheduler", "helpDesk-reports" );
            put( "taskplanner", "helpDesk-reports" );
            put( "taskplanner.admin", "helpDesk-reports" );
            put( "datasource", "helpDesk-reports" );
            put( "repository_browser", "helpDesk-reports" );
            put( "statistics", "helpDesk-administration" );
            put( "reporting", "helpDesk-reports" );
            put( "adhoc_service", "helpDesk-reports" );
            put( "interface_remotedatasources", "helpDesk-reports" );
            put( "remote_printing", "helpDesk-reports" );
            put( "interface_remotedesigner", "helpDesk-reports" );
        }
    };

    /**
     * Gets the Category-key of a permission. It is mapped to a known alternative category if set. There NOT NECESSARILY
     * EXISTS such a category - keep that in mind while further processing
     * @param permission the permission to get the category from
     * @return the key of the category
     */
    public static String getCategoryKeyOfPermission( Permission permission ) {
        String alternativeKey = ALTERNATIVE_CATEGORIES.get( permission.getKey() );
        if (alternativeKey != null) {
            return alternativeKey;
        }
        return permission.getCategoryKey();
    }

    /**
     * Gets the DisplayName of the category, a permission is mapped into, to a known alternative category if set.
     * @param permission the permission to get the category from
     * @return the display name of the category
     */
    public static String getCategoryDisplayNameOfPermission( Permission permission ) {
        // Permissions that are not in the map keep their own category name, and only remapped ones
        // are looked up in the bundle.
        String alternativeKey = ALTERNATIVE_CATEGORIES.get( permission.getKey() );
        if (alternativeKey != null) {
            try
            {
                // The bundle is resolved with the locale of the current thread, so the result
                // depends on the request context.
                ResourceBundle bundle = LoaderUtils.getBundle( "com.inet.helpdesk.core.permissions.structure.i18n.ConfigStructure",
                        ClientLocale.getThreadLocale(),
                        HdPermissions.class.getClassLoader() );
                return bundle.getString( "PermissionCategories." + alternativeKey );
            }
            catch( MissingResourceException ex )
            {
                // If no translation exists, the raw category key is shown instead of failing.
                return alternativeKey;
            }
        }
        return permission.getCategoryDisplayName();
    }
}
