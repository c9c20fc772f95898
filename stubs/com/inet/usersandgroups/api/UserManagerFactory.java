// Stand-in for the platform's com.inet.usersandgroups.api.UserManagerFactory, written from its callers in this tree.
package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The extension that creates the user manager; {@link UserManager#getInstance()} uses the registered one.
 */
public interface UserManagerFactory {

    /**
     * @param useOriginalInRecoveryMode whether the original users are used while an index recovery runs
     * @param searchIndexVeto the veto that tracks the building of search indexes, can be null
     * @return the new manager
     */
    UserManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto );
}
