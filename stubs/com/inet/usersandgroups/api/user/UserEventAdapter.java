// Stand-in for the platform's com.inet.usersandgroups.api.user.UserEventAdapter, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

/**
 * A {@link UserEventListener} that does nothing; subclasses override what they need.
 */
public abstract class UserEventAdapter implements UserEventListener {

    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount ) {
        // nothing
    }
}
