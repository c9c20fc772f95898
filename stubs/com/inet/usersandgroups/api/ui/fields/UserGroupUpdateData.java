// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.usersandgroups.api.groups.MutableUserGroupData;

/**
 * Collects the changes of a group while the field definitions save the edited values, to be stored together.
 */
public class UserGroupUpdateData {

    private final MutableUserGroupData userGroupData = new MutableUserGroupData();

    /**
     * @return the field values to store; field definitions put their values here
     */
    public MutableUserGroupData getUserGroupData() {
        return userGroupData;
    }
}
