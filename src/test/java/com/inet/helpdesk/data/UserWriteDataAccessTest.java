/*
 * Sends JSON argument arrays to the remote write interfaces at /rpc/<interface>/<method> on the
 * shared test server and checks the outcome in the database with ProcessingImpTest.query. Expected
 * answers go through TestServer.rpc and are parsed by object(). Expected refusals go through post
 * with the master credentials, so the test can search the error text in the returned body. Names
 * are made unique with random UUIDs, so repeated runs against the same database do not collide.
 */
package com.inet.helpdesk.data;

import static com.inet.helpdesk.data.ProcessingImpTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.plugin.host.TestServer;

/**
 * The remote interfaces DbWriter, LocationDataAccess and UserGroupDataAccess through /rpc/&lt;interface&gt;/&lt;method&gt;.
 */
class UserWriteDataAccessTest
{
    /**
     * Each prefix is joined with a method name to form the RPC command, and with "/rpc/" in front
     * for a raw post.
     */
    private static final String DB_WRITER = "com.inet.helpdesk.shared.communication.DbWriter/";

    private static final String LOCATIONS = "com.inet.helpdesk.shared.communication.LocationDataAccess/";

    private static final String GROUPS    = "com.inet.helpdesk.shared.communication.UserGroupDataAccess/";

    /**
     * Sends the command and parses the answer as a JSON object; Gson throws if the answer is not
     * an object, such as "null" or an array.
     */
    private static JsonObject object( String command, String json ) throws Exception
    {
        return JsonParser.parseString( TestServer.get().rpc( command, json ) ).getAsJsonObject();
    }

    @Test
    void newUserIsRefusedWithoutLicence() throws Exception
    {
        // Takes the first 8 characters of a random UUID, so the login is new on every run.
        String login = "nobody" + UUID.randomUUID().toString().substring( 0, 8 );
        // A usrId of -1 asks for a new user. post is used instead of rpc so the refused call
        // yields a body to inspect rather than a failure.
        TestServer.Answer answer = TestServer.get().post( "/rpc/" + DB_WRITER + "writeUserData",
                                                          "[{\"usrId\":-1,\"username\":\"" + login + "\",\"lastname\":\"New\"},\"pc\",0]", TestServer.master() );
        assertTrue( answer.body().contains( "license check failed" ), answer.body() );
        // query returns null when no row matches, so this proves nothing was written for the
        // refused user.
        assertEquals( null, query( "SELECT UsrID FROM tblUser WHERE Nachname = ?", "New" ) );
    }

    @Test
    void masterAccountIsNotChanged() throws Exception
    {
        // Writes to user id 1 with a new last name and the deleted flag; the returned user data
        // still carries the name Master and is not deleted.
        JsonObject master = object( DB_WRITER + "writeUserData", "[{\"usrId\":1,\"lastname\":\"Changed\",\"deleted\":true},\"pc\",0]" );
        assertEquals( "Master", master.get( "username" ).getAsString() );
        assertFalse( master.get( "deleted" ).getAsBoolean() );
        // A bulk change of Nachname on user 1; the later row check expects Nachname to be null, so
        // neither this nor the earlier write reached the row.
        TestServer.get().rpc( DB_WRITER + "changeUsersData", "[\"Nachname\",\"Bulk\",[1],0]" );
        // a value that the field's type does not take stops the bulk change
        String refused = TestServer.get().post( "/rpc/" + DB_WRITER + "changeUsersData", "[\"GebID\",\"abc\",[1],0]", TestServer.master() ).body();
        assertTrue( refused.contains( "Could not change data" ), refused );
        // Deactivating ids 1 and 987654 answers with an empty JSON array.
        assertEquals( "[]", TestServer.get().rpc( DB_WRITER + "deactivateUsers", "[[1,987654],0]" ) );
        // Reads the row directly to confirm that the write, the bulk change and the deactivation
        // all left it as it was: no last name and geloescht false.
        try( Connection con = TestServer.get().connection(); ResultSet rs = con.createStatement().executeQuery( "SELECT Nachname, geloescht FROM tblUser WHERE UsrID = 1" ) ) {
            assertTrue( rs.next() );
            assertEquals( null, rs.getString( 1 ) );
            assertFalse( rs.getBoolean( 2 ) );
        }
    }

    @Test
    void translationLabelIsSaved() throws Exception
    {
        // set id 7 is the label of the user field custom6
        String text = "Label " + UUID.randomUUID();
        // Arguments are the set id, the text and the language.
        TestServer.get().rpc( DB_WRITER + "updateLabelSettings", "[7,\"" + text + "\",\"fr\"]" );
        // Joins each translation text to its key, so the saved text is found by plug-in id, text
        // key and language.
        assertEquals( text, query( "SELECT x.Text FROM tblTranslationTexts x JOIN tblTranslations t ON t.TranslationID = x.TranslationID "
                                   + "WHERE t.PluginID = 'helpdesk' AND t.TextKey = 'UF_custom6' AND x.LanguageID = ?", "fr" ) );
        // Only checks that the call completes and answers with a JSON null.
        assertEquals( "null", TestServer.get().rpc( DB_WRITER + "updateSetting", "[13]" ) );
    }

    @Test
    void locationIsInsertedUpdatedAndListed() throws Exception
    {
        // A random name lets getAllDisplayNames be searched for this run's location only.
        String name = "Site " + UUID.randomUUID();
        // A gebId of -1 inserts, and the answer carries the id that was assigned.
        JsonObject location = object( LOCATIONS + "insertCustomerData", "[{\"gebId\":-1,\"name\":\"" + name + "\",\"address\":\"Street 1\"}]" );
        int id = location.get( "gebId" ).getAsInt();
        // The display name map is keyed by the id as a string.
        assertEquals( name, object( LOCATIONS + "getAllDisplayNames", "[true]" ).get( String.valueOf( id ) ).getAsString() );

        // Renames the location and marks it deleted in one update.
        object( LOCATIONS + "updateCustomerData", "[{\"gebId\":" + id + ",\"name\":\"" + name + " 2\",\"deleted\":true}]" );
        assertEquals( name + " 2", query( "SELECT GebBezeichnung FROM tblGebaeude WHERE GebID = ?", id ) );
        // With true the deleted location is left out of the map, and with false it is listed under
        // its new name, so the flag decides whether deleted entries are excluded.
        assertFalse( object( LOCATIONS + "getAllDisplayNames", "[true]" ).has( String.valueOf( id ) ) );
        assertEquals( name + " 2", object( LOCATIONS + "getAllDisplayNames", "[false]" ).get( String.valueOf( id ) ).getAsString() );
    }

    @Test
    void standardLocationCanNotBeDeleted() throws Exception
    {
        // gebId 0 is the location the refusal text calls the standard location; deleting it yields
        // an error body instead of an update.
        TestServer.Answer answer = TestServer.get().post( "/rpc/" + LOCATIONS + "updateCustomerData", "[{\"gebId\":0,\"name\":\"x\",\"deleted\":true}]", TestServer.master() );
        assertTrue( answer.body().contains( "Standard location" ), answer.body() );
    }

    @Test
    void userGroupIsInsertedUpdatedAndListed() throws Exception
    {
        String name = "Group " + UUID.randomUUID().toString().substring( 0, 8 );
        // A bgrId of -1 creates the group, and the answer carries the new id.
        int id = object( GROUPS + "updateUserGroupData", "[{\"bgrId\":-1,\"name\":\"" + name + "\"}]" ).get( "bgrId" ).getAsInt();
        assertEquals( name, object( GROUPS + "getUserGroupData", "[" + id + "]" ).get( "name" ).getAsString() );
        assertEquals( name, object( GROUPS + "getAllDisplayNames", "[true]" ).get( String.valueOf( id ) ).getAsString() );

        object( GROUPS + "updateUserGroupData", "[{\"bgrId\":" + id + ",\"name\":\"" + name + "x\",\"deleted\":true}]" );
        // The deleted group can still be read by id; only the filtered display name list leaves it
        // out.
        assertTrue( object( GROUPS + "getUserGroupData", "[" + id + "]" ).get( "deleted" ).getAsBoolean() );
        assertFalse( object( GROUPS + "getAllDisplayNames", "[true]" ).has( String.valueOf( id ) ) );
        assertEquals( name + "x", object( GROUPS + "getAllDisplayNames", "[false]" ).get( String.valueOf( id ) ).getAsString() );
        // Only checks that the cache refresh answers with a JSON null.
        assertEquals( "null", TestServer.get().rpc( GROUPS + "updateCache", "[]" ) );
    }
}
