// Stand-in for the platform's com.inet.usersandgroups.api.ui.CustomUserAction, written from its callers in this tree.
package com.inet.usersandgroups.api.ui;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * An additional action offered for a user account in the users and groups manager.
 */
public interface CustomUserAction {

    /**
     * @return the key of the action
     */
    String getActionKey();

    /**
     * @return the label of the action
     */
    String getActionLabel();

    /**
     * @param userAccount the account, may be null
     * @return true if the action is offered for the account
     */
    boolean isAvailable( UserAccount userAccount );

    /**
     * @param userAccount the account
     * @throws ClientMessageException with a message for the user if the action fails
     */
    void performUserAction( UserAccount userAccount ) throws ClientMessageException;
}
