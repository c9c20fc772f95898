/*
 * Turns a user's permissions into one int bit mask. Each PartialMapper in the static list asks a
 * PermissionCheckerWrapper about one permission or a related group of them and returns the bits
 * that apply. userPermissions adds up the results of all mappers. The wrapper either checks a
 * UserAccount through SystemPermissionChecker or is passed in directly through the package-private
 * constructor.
 */
package com.inet.helpdesk.core.permissions;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class HdPermissionsMapper {

    /**
     * The results are combined with +, so they act as a bitwise OR only while mappers return
     * disjoint bits; the positions used here (0-6, 8-12, 14, 15, 17-21) are distinct across
     * mappers.
     */
    private static List<PartialMapper> partialMappers = new ArrayList<PartialMapper>() {{
        add(simpleMapper(Permission.CONFIGURATION, 1 << 21));
        add(simpleMapper(HdPermissions.OPTIONS, 1 << 0));
        add(simpleMapper(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, 1 << 3));
        add(simpleMapper(HdPermissions.REPORTS, 1 << 4));
        add(simpleMapper(HdPermissions.ITIL_DEFINITION, 1 << 11));
        add(simpleMapper(HdPermissions.FREE_LINKING, 1 << 15));
        add(simpleMapper(HdPermissions.TEMPLATE_DEFINITION, 1 << 18));
        // Read alone yields bits 2 and 8 (4|256 = 260), read with write yields only bit 2 (4), and
        // write without read yields 0.
        add(checker -> {
            boolean hasRead = checker.checkAccess(HdPermissions.INVENTORY_READ);
            boolean hasReadAndWrite = checker.checkAccess(HdPermissions.INVENTORY_READ_WRITE);
            if (hasReadAndWrite && hasRead) {
                return (1 << 2);
            } else if (hasRead) {
                return (1 << 2) | (1 << 8);
            } else {
                return 0;
            }
        });
        // Checked from the strongest tier down: read-write with read gives bits 19 and 20, read
        // alone gives bits 9 and 19, and dispatcher gives bit 10 only when neither resource tier
        // applies.
        add(checker -> {
            boolean isDispatcher = checker.checkAccess(HdPermissions.DISPATCHER);
            boolean isResourcesRead = checker.checkAccess(HdPermissions.TICKET_RESOURCES_READ);
            boolean isResourcesReadAndWrite = checker.checkAccess(HdPermissions.TICKET_RESOURCES_READ_WRITE);
            if (isResourcesReadAndWrite && isResourcesRead) {
                return (1 << 19) | (1 << 20);
            } else if (isResourcesRead) {
                return (1 << 9) | (1 << 19);
            } else if (isDispatcher) {
                return (1 << 10);
            } else {
                return 0;
            }
        });
        add(checker -> {
            // The knowledge base permissions are looked up by key and created if they do not exist
            // yet.
            boolean hasBase = checker.checkAccess(Permission.valueOfExistingOrCreate("knowledgeBase"));
            boolean hasBaseAllCustomers = checker.checkAccess( Permission.valueOfExistingOrCreate("knowledgeBaseAllCustomers"));
            boolean hasBaseExperts = checker.checkAccess(Permission.valueOfExistingOrCreate("knowledgeBaseExperts"));
            boolean hasBaseEditDelete = checker.checkAccess(Permission.valueOfExistingOrCreate("knowledgeBaseEditDelete"));
            // Bit 1 means base, bit 17 all customers and bit 5 experts, and each needs the lower
            // levels; edit/delete adds bit 6 only when base is held. For example, base, all
            // customers and edit give 2|131072|64 = 131138.
            if (hasBaseExperts && hasBaseAllCustomers && hasBase) {
                int value = (1 << 1) | (1 << 5) | (1 << 17);
                if (hasBaseEditDelete) {
                    value = value | (1 << 6);
                }
                return value;
            } else if (hasBaseAllCustomers && hasBase) {
                int value = (1 << 1) | (1 << 17);
                if (hasBaseEditDelete) {
                    value = value | (1 << 6);
                }
                return value;
            } else if (hasBase) {
                int value = (1 << 1);
                if (hasBaseEditDelete) {
                    value = value | (1 << 6);
                }
                return value;
            } else {
                return 0;
            }
        });
        add(checker -> {
            boolean hasManagement = checker.checkAccess(HdPermissions.ITIL_MANAGEMENT);
            boolean hasProtected = checker.checkAccess(HdPermissions.ITIL_PROTECTED);
            // Protected counts only together with management: both give 4096|16384 = 20480,
            // management alone gives 16384.
            if (hasProtected && hasManagement) {
                return (1 << 12) | (1 << 14);
            } else if (hasManagement) {
                return (1 << 14);
            } else {
                return 0;
            }
        });

    }};

    private static PartialMapper simpleMapper( Permission p, int value ) {
        // Returns the given bit value when the permission is granted, otherwise 0.
        return (checker) -> {
            if (checker.checkAccess(p)) {
                return value;
            } else {
                return 0;
            }
        };
    }

    private PermissionCheckerWrapper permissionCheckerWrapper;

    public HdPermissionsMapper(UserAccount userAccount) {
        if (userAccount == null ){
            throw new IllegalArgumentException("web user info must not be null");
        }
        PermissionCheckerWrapper permissionCheckerWrapper = new PermissionCheckerWrapper() {
            @Override
            public boolean checkAccess(Permission permission) {
                // Every check is delegated to SystemPermissionChecker.hasAnyPermission for the
                // captured account.
                return SystemPermissionChecker.hasAnyPermission(userAccount, permission);
            }
        };
        this.permissionCheckerWrapper = permissionCheckerWrapper;
    }

    /**
     * Package-private, so code in this package can supply its own checker.
     */
    HdPermissionsMapper(PermissionCheckerWrapper setupPermissionChecker) {
        if (setupPermissionChecker == null) {
            throw new IllegalArgumentException("permission checker wrapper must not be null");
        }
        this.permissionCheckerWrapper = setupPermissionChecker;
    }

    public int userPermissions() {
        int userPermissionsAsValue = 0;
        // Every call runs all mappers again; nothing is cached.
        for (PartialMapper mapper : partialMappers) {
            userPermissionsAsValue += mapper.map(permissionCheckerWrapper);
        }
        return userPermissionsAsValue;
    }

    public boolean isDispatcher(){
        // A direct check, unlike the dispatcher bit in userPermissions, which the resource tiers
        // can override.
        return permissionCheckerWrapper.checkAccess(HdPermissions.DISPATCHER);
    }

    private static interface PartialMapper {
        public int map(PermissionCheckerWrapper checker);
    }

    public static interface PermissionCheckerWrapper {
        boolean checkAccess(Permission permission);
    }

}
