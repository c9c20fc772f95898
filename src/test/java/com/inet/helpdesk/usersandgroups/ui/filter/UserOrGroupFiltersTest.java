/*
 * Checks the resourcesonly, supporteronly and nameduseronly filters of the users and groups route,
 * each requested by filter as the master with a GET.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The filters of the users and groups manager, through its route on the running server.
 */
class UserOrGroupFiltersTest
{
    private static TestServer.Answer filter( String path ) throws Exception
    {
        return TestServer.get().request( "GET", "/usersandgroups/filter/" + path, null, TestServer.master() );
    }

    @Test
    void resourceFilterKeepsActiveResourcesAndSupporterFilterStandardAccounts() throws Exception
    {
        TestServer.get();
        // A unique name, so the search below can match only the new resource.
        String word = "j7filter" + System.nanoTime();
        GUID resource = UserGroupManager.getInstance().createGroup( word, HDUsersAndGroups.RESOURCE, null );
        TestServer.Answer groups = filter( "resourcesonly" );
        assertEquals( 200, groups.code(), groups.body() );
        assertTrue( groups.body().contains( resource.toString() ), groups.body() );
        // The supporters group is left out of the resource filter.
        assertFalse( groups.body().contains( HDUsersAndGroups.GROUPID_SUPPORTERS.toString() ), groups.body() );
        // The search parameter narrows the list to exactly one entry, named as the resource was
        // created.
        JsonArray found = JsonParser.parseString( filter( "resourcesonly?search=" + word ).body() ).getAsJsonArray();
        assertEquals( 1, found.size(), found.toString() );
        assertEquals( word, found.get( 0 ).getAsJsonObject().get( "name" ).getAsString() );

        TestServer.Answer users = filter( "supporteronly" );
        assertEquals( 200, users.code(), users.body() );
        assertFalse( users.body().contains( UserManager.MASTER_ACCOUNT_ID.toString() ), "the master is no supporter: " + users.body() );
        // without a licence there are no named users to filter
        assertEquals( 404, filter( "nameduseronly" ).code() );
    }
}
