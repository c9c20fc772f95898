// Stand-in for the platform's com.inet.usersandgroups.api.ui.GroupDeletionHandler, written from its callers in this tree.
package com.inet.usersandgroups.api.ui;

import java.util.HashMap;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Deletes the groups of one type in place of the plain deletion, for example by deactivating them.
 */
public interface GroupDeletionHandler {

    /**
     * @return the type of the groups this handler deletes
     */
    GroupType getGroupType();

    /**
     * @param group the group to delete
     * @param properties options the user gave for the deletion, may be null
     */
    void performDeletion( UserGroupInfo group, HashMap<String, String> properties );
}
