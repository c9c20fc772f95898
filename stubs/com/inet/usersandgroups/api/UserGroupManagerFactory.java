// Stand-in for the platform's com.inet.usersandgroups.api.UserGroupManagerFactory, written from its callers in this tree.
package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * The extension that creates the user group manager.
 */
public interface UserGroupManagerFactory {

    /**
     * @param useOriginalInRecoveryMode whether the original groups are used while an index recovery runs
     * @param searchIndexVeto the veto that tracks the building of search indexes, can be null
     * @return the new manager
     */
    UserGroupManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto );
}
