// Stand-in for the platform's com.inet.usersandgroups.api.user.UserEventListener, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

/**
 * Told by the user manager about changes of accounts. Registered as an extension.
 */
public interface UserEventListener {

    /**
     * Called before an account is deleted.
     * @param userAccount the account
     */
    void userAccountBeforeDeleted( UserAccount userAccount );
}
