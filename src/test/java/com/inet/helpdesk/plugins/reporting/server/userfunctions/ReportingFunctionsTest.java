/*
 * Runs ReportingUtilitiesFunctions against data of the running test server. calcWorkingHours must
 * count only the time that a resource's stored working hours allow. wildcardEqualsWithSubs must
 * match a category pattern from the start of the name. TestServer.get() is called first so that
 * the server's managers are running before the resource group is created.
 */
package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * The reports' functions on the running server's data: working time of a resource from its stored working hours.
 */
class ReportingFunctionsTest
{
    @Test
    void workingTimeFollowsTheResourcesWorkingHours() throws Exception
    {
        TestServer.get();
        Map<DayOfWeek, HourRange> hours = new HashMap<>();
        // Only Monday gets a range, 8:00 to 17:00; the map has no entry for the other days.
        hours.put( DayOfWeek.MONDAY, new HourRange( LocalTime.of( 8, 0 ), LocalTime.of( 17, 0 ) ) );
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, new WorkingHours( hours ) );
        // System.nanoTime() makes the group name unique across reruns on the same server.
        // getResourceId turns the new group's GUID into the numeric resource id that
        // calcWorkingHours takes.
        int resource = HDUsersAndGroups.getResourceId( UserGroupManager.getInstance().createGroup( "j7 hours " + System.nanoTime(), HDUsersAndGroups.RESOURCE, data ) );

        // Monday 2027-03-01 to Wednesday: only the Monday counts, 9 hours
        Timestamp start = Timestamp.valueOf( LocalDateTime.of( 2027, 3, 1, 0, 0 ) );
        // The end is midnight two days after the start, so the span covers Monday and Tuesday.
        Timestamp end = Timestamp.valueOf( LocalDateTime.of( 2027, 3, 3, 0, 0 ) );
        // Only Monday's range lies inside the span: 17 - 8 = 9 hours, and 9 * 3600 = 32400
        // seconds.
        assertEquals( 9 * 3600, new ReportingUtilitiesFunctions().calcWorkingHours( resource, start, end ) );
    }

    @Test
    void wildcardSearchMatchesWholeCategoryNames()
    {
        ReportingUtilitiesFunctions functions = new ReportingUtilitiesFunctions();
        // The trailing * matches the whole rest of the name, backslash included.
        assertTrue( functions.wildcardEqualsWithSubs( "DRUCKER*", "DRUCKER-FARBE\\TONER", true ) );
        // A name that merely ends in DRUCKER is not matched, because the pattern is anchored at
        // the start.
        assertFalse( functions.wildcardEqualsWithSubs( "DRUCKER*", "NETZWERKDRUCKER", false ) );
    }
}
