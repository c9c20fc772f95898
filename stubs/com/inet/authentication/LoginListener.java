// Stand-in for the platform's com.inet.authentication.LoginListener, written from its callers in this tree.
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Told after a user has logged in. Registered as an extension.
 */
public interface LoginListener {

    /**
     * @param user the account of the user
     * @param loginProcessor the login
     */
    void userLoggedIn( UserAccount user, LoginProcessor loginProcessor );
}
