/*
 * Registers the help desk permissions with SystemPermissionManager in a static initializer and
 * exposes them as constants. It also records which permissions are free of a named user license.
 * The static block creates three categories and then calls add for each permission. add registers
 * the permission and, when its free flag is set, passes it to addFreePermission.
 * getNamedUserLicensePermissions caches all Permission values minus the free list, and
 * addFreePermission empties that cache so the next call rebuilds it. getSortedPermissions orders
 * every permission by category name, then by display name.
 */
package com.inet.helpdesk.core.permissions;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@InternalApi
public class HdPermissions {

    /**
     * Only these three category keys are created in this class; "administration" and "reports" are
     * used below without being created here.
     */
    private static final String CATEGORY_TICKET    = "ticket";
    private static final String CATEGORY_ITIL      = "itil";
    private static final String CATEGORY_INVENTORY = "inventory";

    /**
     * Lock held while the namedUserPermissions cache is reset.
     */
    private static final Object namedUserPermissionsMonitor = new Object();

    /**
     * Both comparisons ignore case; permissions in different categories never reach the
     * display-name comparison.
     */
    public static final Comparator<Permission> PERMISSION_COMPARATOR = new Comparator<Permission>() {
        @Override
        public int compare( Permission o1, Permission o2 ) {
            int val = o1.getCategoryDisplayName().compareToIgnoreCase( o2.getCategoryDisplayName() );
            if( val != 0 ) {
                return val;
            }
            return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
        }
    };

    /**
     * In this class only FREE_LINKING is marked free here; other code can add more through
     * addFreePermission.
     */
    private static ArrayList<Permission> freePermissions = new ArrayList<Permission>();

    public static final Permission OPTIONS;
    public static final Permission ITIL_DEFINITION;
    public static final Permission TEMPLATE_DEFINITION;
    public static final Permission REPORTS;
    public static final Permission FREE_LINKING;
    public static final Permission INVENTORY_READ;
    public static final Permission INVENTORY_READ_WRITE;
    public static final Permission DISPATCHER;
    public static final Permission TICKET_RESOURCES_READ;
    public static final Permission TICKET_RESOURCES_READ_WRITE;
    public static final Permission ITIL_MANAGEMENT;
    public static final Permission ITIL_PROTECTED;

    /**
     * An empty array means the cache has not been computed yet.
     */
    private static Permission[] namedUserPermissions = new Permission[0];

    static {
        Permission.createCategory(CATEGORY_TICKET, 1000, HdPermissions.class );
        Permission.createCategory(CATEGORY_ITIL, 3000, HdPermissions.class );
        Permission.createCategory(CATEGORY_INVENTORY, 4000, HdPermissions.class );

        OPTIONS                     = add("options", 6100, "administration", false );
        ITIL_DEFINITION             = add ("itilDefinition", 3200, CATEGORY_ITIL, false );
        TEMPLATE_DEFINITION         = add("templateDefinition", 6300, "administration", false );
        REPORTS                     = add("reports", 5100, "reports", false );
        FREE_LINKING                = add("freeLinking", 1300, CATEGORY_TICKET, true );
        INVENTORY_READ              = add("inventoryRead", 4100, CATEGORY_INVENTORY, false );
        // Each read-write permission takes its read permission's key as parent key, so the read
        // constant must be assigned first; TICKET_RESOURCES_READ_WRITE and ITIL_PROTECTED follow
        // the same order.
        INVENTORY_READ_WRITE        = add("inventoryReadWrite", 4150, CATEGORY_INVENTORY, INVENTORY_READ.getKey(), false );
        DISPATCHER                  = add("dispatcher", 1100, CATEGORY_TICKET, false );
        TICKET_RESOURCES_READ       = add("ticketResourcesRead", 1200, CATEGORY_TICKET, false );
        TICKET_RESOURCES_READ_WRITE = add("ticketResourcesReadWrite", 1250, CATEGORY_TICKET, TICKET_RESOURCES_READ.getKey(), false );
        ITIL_MANAGEMENT             = add ("itilManagement", 3100, CATEGORY_ITIL, false );
        ITIL_PROTECTED              = add ("itilProtected", 3150, CATEGORY_ITIL, ITIL_MANAGEMENT.getKey(), false );
    }

    private static Permission add( String key,
                                   int sortId,
                                   String subCategory,
                                   boolean free )
    {
        return add( key, sortId, subCategory, null, free );
    }

    private static Permission add( String key,
                                   int sortId,
                                   String subCategory,
                                   String parentKey,
                                   boolean free )
    {
        Permission perm = SystemPermissionManager.add(key, subCategory, parentKey, sortId, false, HdPermissions.class );
        if( free ) {
            addFreePermission(perm);
        }
        return perm;
    }

    /**
     * Marks a permission as free, so it does not require a named user license.<br>
     * A list containing all free permissions is accessible via {@link #getFreePermissions()}
     * @param permission {@link Permission}
     */
    public static void addFreePermission(Permission permission) {
        freePermissions.add(permission);
        synchronized (namedUserPermissionsMonitor) {
            namedUserPermissions = new Permission[0];
        }
    }

    /**
     * A list of free permissions previous added via {@link #addFreePermission(Permission)}
     * @return the list of all free permissions
     */
    public static List<Permission> getFreePermissions() {
        // Returns the internal list itself, so changes made through it affect later license
        // computations.
        return freePermissions;
    }

    /**
     * Get an array containing all permissions with the exceptions of those that have been previously defined as free permissions
     * @return array of permissions that require a user license which is basically all permissions but the free permissions
     */
    public static Permission[] getNamedUserLicensePermissions() {
        // Emptiness marks a missing cache, so if every permission is free the empty result is
        // recomputed on each call.
        if (namedUserPermissions.length > 0) {
            return namedUserPermissions;
        }
        List<Permission> licensePermissions = new ArrayList<>(Arrays.asList(Permission.values()));
        List<Permission> freePermissions = getFreePermissions();
        // removeAll matches by equals, removing every free permission from the copy of
        // Permission.values().
        licensePermissions.removeAll(freePermissions);
        namedUserPermissions = licensePermissions.toArray(new Permission[licensePermissions.size()]);
        return namedUserPermissions;
    }

    /**
     * @return All permissions sorted by category and display name
     */
    public static Permission[] getSortedPermissions() {
        Permission[] permissions = Permission.values();
        // For example, permissions in the "inventory" category end up next to each other, ordered
        // by display name.
        Arrays.sort(permissions, PERMISSION_COMPARATOR);
        return permissions;
    }

}
