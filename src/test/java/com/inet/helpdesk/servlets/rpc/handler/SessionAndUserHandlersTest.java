/*
 * Calls the start, session, user search and user detail RPC commands of the shared TestServer as
 * the master account and checks the JSON they answer, plus one direct check of the group search
 * filter. Accounts created by a test are deleted in finally blocks, and the product name changed
 * by the start test is put back the same way.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.search.user.tokenmatchers.GroupUFTM;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The start and session commands (StartInfo, getCurrentUser) and the user search and detail commands through /rpc.
 */
class SessionAndUserHandlersTest
{
    /**
     * Parses the answer as a JSON object, so a command whose answer is the literal null is called
     * through TestServer directly, as at the end of the class.
     */
    private static JsonObject rpc( String command, String json ) throws Exception
    {
        return JsonParser.parseString( TestServer.get().rpc( command, json ) ).getAsJsonObject();
    }

    /** The value of a field in the user model (a list of field/jsonValue pairs). */
    private static String field( JsonObject user, String field )
    {
        // Scans the data pairs in order and returns the first match; the jsonValue is itself JSON
        // text, so string values come back with their quotes, as "\"Master\"" shows.
        for( JsonElement e : user.getAsJsonArray( "data" ) ) {
            if( field.equals( e.getAsJsonObject().get( "field" ).getAsString() ) ) {
                return e.getAsJsonObject().get( "jsonValue" ).getAsString();
            }
        }
        // A field missing from the model gives null instead of an exception.
        return null;
    }

    @Test
    void startInfoHasLoginAndConfiguredTitle() throws Exception
    {
        TestServer.get();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // The product name is saved so the finally block can restore it for the other tests on the
        // same server.
        String before = config.get( ConfigKey.PRODUCT_NAME.getKey() );
        config.put( ConfigKey.PRODUCT_NAME, "Test Desk" );
        try {
            // StartInfo takes no arguments and is sent an empty string.
            JsonObject info = rpc( "StartInfo", "" );
            assertEquals( "Master", info.get( "userName" ).getAsString() );
            assertEquals( "Test Desk", info.get( "frameTitle" ).getAsString() );
        } finally {
            config.put( ConfigKey.PRODUCT_NAME, before );
        }
    }

    @Test
    void currentUserIsTheMasterDispatcher() throws Exception
    {
        JsonObject current = rpc( "getCurrentUser", "" );
        assertEquals( "\"Master\"", field( current.getAsJsonObject( "user" ), "USERDATA_USERNAME" ) );
        assertTrue( current.get( "dispatcher" ).getAsBoolean() );
        assertTrue( current.getAsJsonArray( "allowedActions" ).size() > 0, current.toString() );
        assertTrue( current.getAsJsonArray( "properties" ).size() > 0, current.toString() );
    }

    @Test
    void userSearchFindsByName() throws Exception
    {
        // The prefix Mast finds exactly one user, the master account with idName 1.
        JsonArray found = rpc( "usersearch", "{\"request\":\"Mast\",\"maxResults\":10}" ).getAsJsonArray( "result" );
        assertEquals( 1, found.size(), found.toString() );
        assertEquals( "1", found.get( 0 ).getAsJsonObject().get( "idName" ).getAsString() );
        assertEquals( "Master", found.get( 0 ).getAsJsonObject().get( "userDisplayText" ).getAsString() );

        // A query with no match answers an empty result array, not a missing one.
        assertEquals( 0, rpc( "usersearch", "{\"request\":\"qqzzxq\",\"maxResults\":10}" ).getAsJsonArray( "result" ).size() );
    }

    @Test
    void userSearchFindsAUserWithoutDetails() throws Exception
    {
        // an account whose row in tblUserBinary is missing ("It is possible to store users only in DB")
        String name = "Nodetails" + System.nanoTime();
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_LASTNAME, name );
        GUID id = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, data ).getID();
        // Deleting the user's detail row makes the search run against an account that has no
        // details.
        try( Connection con = TestServer.get().connection(); PreparedStatement st = con.prepareStatement( "DELETE FROM tblUserBinary WHERE UserUUID = ?" ) ) {
            st.setString( 1, id.toString() );
            // At least one row must be deleted, otherwise the search below would not cover the
            // missing-row case.
            assertTrue( st.executeUpdate() > 0 );
        }
        try {
            JsonArray found = rpc( "usersearch", "{\"request\":\"" + name + "\",\"maxResults\":10}" ).getAsJsonArray( "result" );
            assertEquals( 1, found.size(), found.toString() );
            assertEquals( name, found.get( 0 ).getAsJsonObject().get( "userDisplayText" ).getAsString() );
        } finally {
            // The account is removed even when the search assertions fail.
            UserManager.getInstance().deleteUserAccount( id );
        }
    }

    @Test
    void groupTagTakesTheGroupsName() throws Exception
    {
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_LASTNAME, "Grouped" + System.nanoTime() );
        // The user is put in group 0 so the filters below can be checked against its name.
        data.put( HDUsersAndGroups.FIELD_GROUP_ID, 0 );
        GUID id = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, data ).getID();
        try {
            // the user group 0 of a new database is "Default"
            assertTrue( new GroupUFTM().createSearchFilter( "Default" ).test( id ) );
            // The filter for the text 1 must not match this user, whose group is 0.
            assertFalse( new GroupUFTM().createSearchFilter( "1" ).test( id ) );
        } finally {
            UserManager.getInstance().deleteUserAccount( id );
        }
    }

    @Test
    void userDetailOfKnownAndUnknownId() throws Exception
    {
        // Id 1 is the master account, and its fields are read through the same data pairs as the
        // search result.
        JsonObject user = rpc( "userdetail", "{\"userId\":\"1\"}" ).getAsJsonObject( "result" );
        assertEquals( "\"Master\"", field( user, "USERDATA_DISPLAYNAME" ) );
        assertFalse( Boolean.parseBoolean( field( user, "USERDATA_DELETED" ) ) );

        // An id with no user answers the JSON literal null instead of an object with an empty
        // result.
        assertEquals( "null", TestServer.get().rpc( "userdetail", "{\"userId\":\"987654\"}" ) );
    }
}
