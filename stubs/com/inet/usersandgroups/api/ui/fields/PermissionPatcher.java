// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.PermissionPatcher, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;

/**
 * Changes what the permissions field of one panel offers and saves.
 */
public interface PermissionPatcher {

    /**
     * @return the key of the panel whose permissions field this patcher changes
     */
    String getGroupKey();

    /**
     * @param avaliablePermissions the offered permissions; may be changed
     * @param activePermissionKeys the keys of the granted permissions; may be changed
     */
    void patchGetFields( ArrayList<PermissionDescription> avaliablePermissions, ArrayList<String> activePermissionKeys );

    /**
     * @param activePermissionKeys the keys of the permissions to save; may be changed
     */
    void patchSaveFields( ArrayList<String> activePermissionKeys );
}
