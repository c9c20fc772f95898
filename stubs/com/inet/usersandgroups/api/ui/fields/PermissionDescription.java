// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.PermissionDescription, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

/**
 * A permission as offered in a permissions field.
 */
@JsonData
public class PermissionDescription {

    private String key;

    private String displayName;

    /**
     * @param key the key of the permission
     * @param displayName the name shown
     */
    public PermissionDescription( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key of the permission
     */
    public String getKey() {
        return key;
    }
}
