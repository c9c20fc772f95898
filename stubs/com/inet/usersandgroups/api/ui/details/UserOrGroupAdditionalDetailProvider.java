// Stand-in for the platform's com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.details;

import java.util.List;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Gives additional information lines about users and groups.
 */
public interface UserOrGroupAdditionalDetailProvider {

    /**
     * @param user a user account
     * @return the lines for the account, may be null
     */
    List<UserOrGroupAdditionalDetail> getAdditionalUserDetails( UserAccount user );

    /**
     * @param usergroup a group
     * @return the lines for the group, may be null
     */
    List<UserOrGroupAdditionalDetail> getAdditionalGroupDetails( UserGroupInfo usergroup );
}
