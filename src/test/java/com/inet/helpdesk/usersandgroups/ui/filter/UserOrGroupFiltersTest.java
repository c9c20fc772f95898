package com.inet.helpdesk.usersandgroups.ui.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The filters of the users and groups manager on the search hits of the running server's managers.
 */
class UserOrGroupFiltersTest
{
    /**
     * @return hits as the manager's search gives them to the filters
     */
    private static List<SearchResultEntry<GUID>> entries( GUID... ids )
    {
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        for( GUID id : ids ) {
            entries.add( new SearchResultEntry<>( id, id.toString(), "" ) );
        }
        return entries;
    }

    @Test
    void resourceFilterKeepsActiveResourcesAndSupporterFilterStandardAccounts() throws Exception
    {
        TestServer.get();
        GUID resource = UserGroupManager.getInstance().createGroup( "j7 filter " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        List<SearchResultEntry<GUID>> groups = entries( resource, HDUsersAndGroups.GROUPID_SUPPORTERS );
        new ResourceGroupsFilter().filterEntries( groups.iterator(), Type.group );
        List<GUID> kept = groups.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
        assertTrue( kept.contains( resource ), kept.toString() );
        assertFalse( kept.contains( HDUsersAndGroups.GROUPID_SUPPORTERS ), kept.toString() );

        List<SearchResultEntry<GUID>> users = entries( UserManager.MASTER_ACCOUNT_ID );
        new SupporterUserFilter().filterEntries( users.iterator(), Type.user );
        assertEquals( 0, users.size(), "the master is no supporter" );
    }
}
