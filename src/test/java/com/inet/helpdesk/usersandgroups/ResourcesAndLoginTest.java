package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The users and groups managers on the helpdesk database: a resource with its fields as the master creates it in the
 * users and groups manager, and the HD user fields that a login through HTTP sets.
 */
class ResourcesAndLoginTest
{
    @Test
    void subResourceIsStoredWithParentEscalationTargetAndWorkingHours() throws Exception
    {
        TestServer server = TestServer.get();
        UserGroupManager groups = UserGroupManager.getInstance();
        GUID parent = groups.createGroup( "j7 parent " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        int parentID = HDUsersAndGroups.getResourceId( parent );

        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, monday( LocalTime.of( 8, 30 ) ) );
        assertThrows( FieldValidationException.class, () -> groups.createGroup( parent, "j7 short " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data ),
                      "less than one hour a week" );

        data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, monday( LocalTime.of( 17, 0 ) ) );
        data.put( HDUsersAndGroups.RES_FIELD_ESC_RES_ID, parentID );
        GUID child = groups.createGroup( parent, "j7 child " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data );
        MutableUserGroupData settings = new MutableUserGroupData();
        settings.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, 5 );
        groups.updateGroupData( child, settings );
        groups.addUserToGroup( UserManager.MASTER_ACCOUNT_ID, child, HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_READ );
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT ParentRes, Eskalation, Zeit10, Zeit11, Zeit20, Msg, ReadAccessOnly FROM tblRessourcen r LEFT JOIN tblRessourcenUser u ON u.ResID = r.ResID WHERE GroupUUID = ?" ) ) {
            st.setString( 1, child.toString() );
            try( ResultSet rs = st.executeQuery() ) {
                assertTrue( rs.next() );
                assertEquals( parentID, rs.getInt( "ParentRes" ) );
                assertEquals( parentID, rs.getInt( "Eskalation" ) );
                assertNotNull( rs.getTimestamp( "Zeit10" ) );
                assertNotNull( rs.getTimestamp( "Zeit11" ) );
                assertEquals( null, rs.getTimestamp( "Zeit20" ) );
                assertEquals( 5, rs.getInt( "Msg" ) );
                assertEquals( 1, rs.getInt( "ReadAccessOnly" ), "the master is a reading member" );
            }
        }
    }

    @Test
    void groupMembershipIsStoredAndReadBack() throws Exception
    {
        TestServer server = TestServer.get();
        UserGroupManager groups = UserGroupManager.getInstance();
        GUID administrators = groups.getGroup( UsersAndGroups.GROUP_ADMINISTRATORS.getName(), UsersAndGroups.GROUPTYPE_ADMIN ).getID();
        groups.addUserToGroup( UserManager.MASTER_ACCOUNT_ID, administrators );
        assertTrue( groups.getGroup( administrators ).getMemberIDs().contains( UserManager.MASTER_ACCOUNT_ID ) );
        assertEquals( 1, server.query( "SELECT COUNT(*) FROM tblGroupMemberships WHERE GroupUUID = ?", administrators.toString() ) );
    }

    private static WorkingHours monday( LocalTime end )
    {
        Map<DayOfWeek, HourRange> hours = new HashMap<>();
        hours.put( DayOfWeek.MONDAY, new HourRange( LocalTime.of( 8, 0 ), end ) );
        return new WorkingHours( hours );
    }

    @Test
    void helpdeskUserFieldsAreStoredInTheUserTable() throws Exception
    {
        TestServer server = TestServer.get();
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_TELEPHONE, "+49 j7" );
        data.put( HDUsersAndGroups.FIELD_CUSTOM_1, "j7 custom" );
        data.put( HDUsersAndGroups.FIELD_LUMP_SUM_1, 2.5 );
        UserManager.getInstance().updateUserData( UserManager.MASTER_ACCOUNT_ID, data );

        assertThrows( FieldValidationException.class, () -> new MutableUserData().put( HDUsersAndGroups.FIELD_LOCATION_ID, -1 ) );
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT Telefon, Frei1, Pauschale1 FROM tblUser WHERE UserUUID = ?" ) ) {
            st.setString( 1, UserManager.MASTER_ACCOUNT_ID.toString() );
            try( ResultSet rs = st.executeQuery() ) {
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
        assertEquals( 200, server.post( "/rpc/StartInfo", "", TestServer.master() ).code() );
        String details = null;
        for( int i = 0; i < 50 && (details == null || details.isEmpty()); i++ ) {
            Thread.sleep( 100 );
            details = UserManager.getInstance().getUserAccount( UserManager.MASTER_ACCOUNT_ID ).getValue( HDUsersAndGroups.FIELD_CLIENT_DETAILS );
        }
        assertTrue( details != null && details.startsWith( "Java" ), details );
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT Computername FROM tblUser WHERE UsrID = ?" ) ) {
            st.setInt( 1, HDUsersAndGroups.getUserID( UserManager.MASTER_ACCOUNT_ID ) );
            try( ResultSet rs = st.executeQuery() ) {
                assertTrue( rs.next() );
                String name = rs.getString( 1 );
                assertTrue( name != null && !name.isEmpty(), name );
            }
        }
    }
}
