/*
 * Drives one resubmission through the server. A ticket is created through the web API, dispatched
 * to a freshly made resource group and given an appointment three seconds ahead. One Timer tick is
 * then expected to put it back to work. The ticket's status is read from tblBuendel before and
 * after the tick, and waitFor polls tblRealisierung for the step that the automatic processing
 * writes.
 */
package srv.automatic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * One tick of the timer: the automatic processing puts a ticket whose resubmission date has come back into work (open).
 */
class TimerTest
{
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void tickResubmitsDueTicket() throws Exception
    {
        TestServer server = TestServer.get();
        TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"Call back\",\"fields\":{\"subject\":\"Resubmission\"}}", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        int ticket = Integer.parseInt( answer.body().trim() );
        // resubmission needs a dispatched ticket
        GUID resource = UserGroupManager.getInstance().createGroup( "Timer " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        // The escalate argument is itself a JSON string inside the JSON body, hence the doubled
        // escaping of its inner quotes.
        answer = server.post( "/api/ticket/" + ticket + "/apply", "{\"actionId\":5,\"extensionArguments\":{\"ticketactionextension.escalate\":\"{\\\"targetResID\\\":\\\""
                                                                 + resource + "\\\"}\"}}", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        // The appointment lies only three seconds ahead, so it is due soon after the checks below.
        long due = System.currentTimeMillis() + 3000;
        answer = server.post( "/api/ticket/" + ticket + "/apply", "{\"actionId\":-3,\"extensionArguments\":{\"processingtimeextension.appointment\":\"" + due + "\"}}",
                              TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        assertEquals( 150, server.query( "SELECT Status FROM tblBuendel WHERE BunID = ?", ticket ) );

        // the timer's first tick runs the automatic processing, the constructor returns after it
        new Timer().stopTimer();
        // Polls for up to 60 s for a step with AktID -24 on this ticket; only after it appears is
        // the status expected to have changed from 150 to 100.
        server.waitFor( "SELECT ReaID FROM tblRealisierung WHERE BunID = ? AND AktID = -24", ticket );
        assertEquals( 100, server.query( "SELECT Status FROM tblBuendel WHERE BunID = ?", ticket ) );
    }
}
