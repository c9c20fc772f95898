// Stand-in for the platform's com.inet.usersandgroups.api.user.AuthGroupMembersProvider, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.util.Set;

import com.inet.id.GUID;

/**
 * Gives the members of an authentication group (a group whose members come from an authentication source).
 */
public interface AuthGroupMembersProvider {

    /**
     * @param groupID the name of the group in the authentication source
     * @return the ids of the accounts that are members of it
     */
    Set<GUID> getAuthGroupMemberIDs( String groupID );
}
