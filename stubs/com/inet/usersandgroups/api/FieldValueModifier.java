// Stand-in for the platform's com.inet.usersandgroups.api.FieldValueModifier, written from its callers in this tree.
package com.inet.usersandgroups.api;

import java.util.Map;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Changes the field values of a user or group before the users and groups manager shows them.
 */
public interface FieldValueModifier {

    /**
     * @param user the user account
     * @param values the field values by field key, changed in place
     */
    void modifyUserFieldValues( UserAccount user, Map<String, FieldValue> values );

    /**
     * @param group the group
     * @param values the field values by field key, changed in place
     */
    void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> values );
}
