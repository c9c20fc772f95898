/*
 * Exercises the users and groups managers against the helpdesk database: each test changes data as
 * the master through a manager or an HTTP route, then checks the answer and the rows written.
 * saveResource posts resource JSON to the users and groups route and returns the new id or the
 * refusal text, and monday builds the working hours value embedded in that JSON. Further tests
 * cover group membership and the permission it grants, the move targets offered page by page, the
 * HD user fields and what a login through the rpc route stores.
 */
package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.ui.fields.group.OtherResourcesGroupFieldDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The users and groups managers on the helpdesk database: a resource with its fields as the master creates it in the
 * users and groups manager, and the HD user fields that a login through HTTP sets.
 */
class ResourcesAndLoginTest
{
    @Test
    void subResourceIsStoredWithParentEscalationTargetWorkingHoursAndMembers() throws Exception
    {
        TestServer server = TestServer.get();
        // a second member: administrators are the accounts that the program creates without a licence
        GUID admin = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID();
        // The parent gets working hours from 8:00 to 17:00, nine hours, which the save accepts.
        String parent = saveResource( "", "{\"groupname\":\"j7 parent " + System.nanoTime() + "\",\"resourceworkinghours1\":" + monday( LocalTime.of( 17, 0 ) ) + "}", 200 );
        // Maps the GUID that the route returns to the integer id that the database columns hold.
        int parentID = HDUsersAndGroups.getResourceId( GUID.valueOf( parent ) );

        // Child JSON without its end: the parent, the escalation target as the parent's integer
        // id, notification setting 4, allowed action 4 and two members with read and write rights;
        // the working hours and closing brace are appended for each attempt.
        String child = "{\"groupname\":\"j7 child " + System.nanoTime() + "\",\"resource.parent\":{\"value\":\"" + parent + "\"},\""
                        + HDUsersAndGroups.RES_FIELD_ESC_RES_ID.getKey() + "\":{\"value\":\"" + parentID + "\"},\""
                        + HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS.getKey() + "4\":true,\"" + HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey() + "\":[4],"
                        + "\"membersresource\":{\"" + UserManager.MASTER_ACCOUNT_ID + "\":[\"read\"],\"" + admin + "\":[\"write\"]},\"resourceworkinghours1\":";
        // 8:00 to 8:30 is only 30 minutes, so the save is refused with 400 and the body carries
        // the less-than-one-hour message.
        String refused = saveResource( "", child + monday( LocalTime.of( 8, 30 ) ) + "}", 400 );
        assertTrue( refused.contains( HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.lessthanonehour" ) ), refused );
        // The same JSON with 8:00 to 17:00 is stored.
        String id = saveResource( "", child + monday( LocalTime.of( 17, 0 ) ) + "}", 200 );
        // An update sending only setting 8 returns the same id; the Msg check below shows setting
        // 4 is still set, so the update changes only the fields it sends.
        assertEquals( id, saveResource( "/" + id, "{\"" + HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS.getKey() + "8\":true}", 200 ) );

        String read = server.request( "GET", "/usersandgroups/group/resource/" + id, null, TestServer.master() ).body();
        assertTrue( read.contains( admin.toString() ) && read.contains( UserManager.MASTER_ACCOUNT_ID.toString() ), read );
        // One row per member, joined from the resource through its member table to the user table.
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT ParentRes, Eskalation, Zeit10, Zeit11, Zeit20, Msg, ReadAccessOnly, UserUUID FROM tblRessourcen r "
                                                                     + "JOIN tblRessourcenUser m ON m.ResID = r.ResID JOIN tblUser u ON u.UsrID = m.UsrID WHERE GroupUUID = ? ORDER BY ReadAccessOnly" ) ) {
            st.setString( 1, id );
            try( ResultSet rs = st.executeQuery() ) {
                // ORDER BY ReadAccessOnly puts the writing member (0) first and the reading member
                // (1) second.
                assertTrue( rs.next() );
                assertEquals( parentID, rs.getInt( "ParentRes" ) );
                assertEquals( parentID, rs.getInt( "Eskalation" ) );
                // The stored working hours fill Zeit10 and Zeit11, while Zeit20 stays null.
                assertNotNull( rs.getTimestamp( "Zeit10" ) );
                assertNotNull( rs.getTimestamp( "Zeit11" ) );
                assertEquals( null, rs.getTimestamp( "Zeit20" ) );
                // Settings 4 and 8 are expected as bits: 4 | 8 = 12, and the mask keeps just those
                // two bits.
                assertEquals( 12, rs.getInt( "Msg" ) & 12 );
                assertEquals( admin.toString(), rs.getString( "UserUUID" ), "the administrator is a writing member" );
                assertTrue( rs.next() );
                assertEquals( UserManager.MASTER_ACCOUNT_ID.toString(), rs.getString( "UserUUID" ), "the master is a reading member" );
                assertEquals( 1, rs.getInt( "ReadAccessOnly" ) );
            }
        }
    }

    @Test
    void groupMembershipIsStoredAndReadBack() throws Exception
    {
        TestServer server = TestServer.get();
        UserGroupManager groups = UserGroupManager.getInstance();
        // Looks the administrators group up by its name and the admin group type.
        GUID administrators = groups.getGroup( UsersAndGroups.GROUP_ADMINISTRATORS.getName(), UsersAndGroups.GROUPTYPE_ADMIN ).getID();
        groups.addUserToGroup( UserManager.MASTER_ACCOUNT_ID, administrators );
        assertTrue( groups.getGroup( administrators ).getMemberIDs().contains( UserManager.MASTER_ACCOUNT_ID ) );
        // Exactly one membership row for the group, so the master must be its only stored member.
        assertEquals( 1, server.query( "SELECT COUNT(*) FROM tblGroupMemberships WHERE GroupUUID = ?", administrators.toString() ) );
    }

    @Test
    void administratorsMemberAddedThroughTheRouteGetsTheManagersPermissionUntilRemoved() throws Exception
    {
        TestServer server = TestServer.get();
        String login = "j30member" + System.nanoTime();
        // Created as an administrator account, then turned into a standard one below.
        GUID user = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID();
        // without a licence only administrator accounts are created: the account is made a standard one, as a licence would allow
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "UPDATE tblUserBinary SET Data = REPLACE(Data, '\"Administrator\"', '\"Standard\"') WHERE UserUUID = ?" ) ) {
            st.setString( 1, user.toString() );
            st.executeUpdate();
        }
        // The hex SHA-256 hash of the login is stored with the product login, so basic
        // authentication with the login as both name and password succeeds.
        String hash = HexFormat.of().formatHex( MessageDigest.getInstance( "SHA-256" ).digest( login.getBytes( StandardCharsets.UTF_8 ) ) );
        UserManager.getInstance().updateLoginSettings( user, List.of( new LoginSettings( "product", login, hash ) ), List.of() );
        // member maps the account to an empty list and serves both to add and to remove it.
        String filter = "/usersandgroups/filter/resourcesonly", members = "/usersandgroups/members/" + UsersAndGroups.GROUPID_ADMIN, member = "{\"" + user + "\":[]}";
        // Before membership the account gets 403 from the resources filter.
        assertEquals( 403, server.request( "GET", filter, null, TestServer.basic( login, login ) ).code() );

        TestServer.Answer added = server.post( members, "{\"add\":" + member + "}", TestServer.master() );
        assertEquals( 200, added.code(), added.body() );
        // Stripping the outer braces leaves the "id":[] pair, which the answer must echo.
        assertTrue( added.body().contains( member.substring( 1, member.length() - 1 ) ), added.body() );
        assertEquals( 1, server.query( "SELECT COUNT(*) FROM tblGroupMemberships WHERE UserUUID = ?", user.toString() ) );
        // Membership in the administrators group now grants access to the filter.
        assertEquals( 200, server.request( "GET", filter, null, TestServer.basic( login, login ) ).code() );

        assertEquals( 200, server.post( members, "{\"remove\":" + member + "}", TestServer.master() ).code() );
        assertEquals( 0, server.query( "SELECT COUNT(*) FROM tblGroupMemberships WHERE UserUUID = ?", user.toString() ) );
        // Removing the membership takes the access away again.
        assertEquals( 403, server.request( "GET", filter, null, TestServer.basic( login, login ) ).code() );
    }

    @Test
    void everyOtherResourceIsOfferedOnceAsMoveTargetAcrossThePages() throws Exception
    {
        TestServer.get();
        UserGroupManager groups = UserGroupManager.getInstance();
        // Twelve more resources make the list span more than one page.
        for( int i = 0; i < 12; i++ ) {
            groups.createGroup( "j7 target " + i + " " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        }
        // getOptions is called for this resource, and every resource except it is expected as a
        // target.
        UserGroupInfo deleted = groups.getGroup( groups.createGroup( "j7 deleted " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null ) );
        Set<String> expected = new HashSet<>();
        groups.getGroups( HDUsersAndGroups.RESOURCE ).forEach( g -> expected.add( g.getID().toString() ) );
        expected.remove( deleted.getID().toString() );

        // the dialog loads the targets page by page, 10 positions each
        List<String> offered = new ArrayList<>();
        OtherResourcesGroupFieldDefinition targets = new OtherResourcesGroupFieldDefinition();
        // Reads one page past the last: with 25 expected resources the pages start at 0, 10, 20
        // and 30, so a target repeated after the end would be caught.
        for( int current = 0; current <= expected.size() + 10; current += 10 ) {
            for( SelectOption option : targets.getOptions( deleted, "", current, 10 ).getOptions() ) {
                // Options without a value are skipped and not counted as targets.
                if( option.getValue() != null && !option.getValue().isEmpty() ) {
                    offered.add( option.getValue() );
                }
            }
        }
        assertEquals( expected, new HashSet<>( offered ) );
        // Equal sets alone would miss duplicates; equal sizes as well mean each target came
        // exactly once.
        assertEquals( expected.size(), offered.size(), "each resource once" );
    }

    /**
     * Creates or changes a resource through the users and groups manager's route.
     * @return the id of the resource, or the messages if it is refused
     */
    private static String saveResource( String id, String json, int status ) throws Exception
    {
        // id is empty to create a resource, or "/" plus the id to change an existing one.
        TestServer.Answer answer = TestServer.get().post( "/usersandgroups/group/resource" + id, json, TestServer.master() );
        assertEquals( status, answer.code(), answer.body() );
        // On 200 the id field of the JSON answer; otherwise the raw body with the messages.
        return status == 200 ? JsonParser.parseString( answer.body() ).getAsJsonObject().get( "id" ).getAsString() : answer.body();
    }

    /**
     * JSON of an hour range from 8:00 to end, in the form a resource working hours field takes.
     */
    private static String monday( LocalTime end )
    {
        return new Json().toJson( new HourRange( LocalTime.of( 8, 0 ), end ) );
    }

    @Test
    void helpdeskUserFieldsAreStoredInTheUserTable() throws Exception
    {
        TestServer server = TestServer.get();
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_TELEPHONE, "+49 j7" );
        data.put( HDUsersAndGroups.FIELD_CUSTOM_1, "j7 custom" );
        data.put( HDUsersAndGroups.FIELD_LUMP_SUM_1, 2.5 );
        // All three fields are written for the master account in one update.
        UserManager.getInstance().updateUserData( UserManager.MASTER_ACCOUNT_ID, data );

        // Location id -1 is refused already by put, before anything is saved.
        assertThrows( FieldValidationException.class, () -> new MutableUserData().put( HDUsersAndGroups.FIELD_LOCATION_ID, -1 ) );
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT Telefon, Frei1, Pauschale1 FROM tblUser WHERE UserUUID = ?" ) ) {
            st.setString( 1, UserManager.MASTER_ACCOUNT_ID.toString() );
            try( ResultSet rs = st.executeQuery() ) {
                // The columns are read by position, in the order the SELECT names them.
                assertTrue( rs.next() );
                assertEquals( "+49 j7", rs.getString( 1 ) );
                assertEquals( "j7 custom", rs.getString( 2 ) );
                assertEquals( 2.5, rs.getDouble( 3 ) );
            }
        }
    }

    @Test
    void loginStoresComputerNameAndClientDetails() throws Exception
    {
        TestServer server = TestServer.get();
        // Posting StartInfo as the master is the login that should record the client data.
        assertEquals( 200, server.post( "/rpc/StartInfo", "", TestServer.master() ).code() );
        String details = null;
        // Polls up to 50 × 100 ms = 5 s until the field is non-empty, so the test also passes when
        // the value is written after the answer.
        for( int i = 0; i < 50 && (details == null || details.isEmpty()); i++ ) {
            Thread.sleep( 100 );
            details = UserManager.getInstance().getUserAccount( UserManager.MASTER_ACCOUNT_ID ).getValue( HDUsersAndGroups.FIELD_CLIENT_DETAILS );
        }
        assertTrue( details != null && details.startsWith( "Java" ), details );
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT Computername FROM tblUser WHERE UsrID = ?" ) ) {
            // Looked up by the master's integer user id rather than by its GUID.
            st.setInt( 1, HDUsersAndGroups.getUserID( UserManager.MASTER_ACCOUNT_ID ) );
            try( ResultSet rs = st.executeQuery() ) {
                assertTrue( rs.next() );
                String name = rs.getString( 1 );
                assertTrue( name != null && !name.isEmpty(), name );
            }
        }
    }
}
