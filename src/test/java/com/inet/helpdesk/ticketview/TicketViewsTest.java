/*
 * Checks that ticket counts in the standard views follow one ticket through its life, and that one
 * failing list does not stop updates of another. Counts come from counts(), which registers the
 * views for the master account under a fixed key, flattens every view and sub view into an
 * id-to-total map and unregisters them again; awaitCount polls it until a view reaches an expected
 * total. The second test instead registers two live lists whose listener writes the latest total
 * into an AtomicInteger that the test thread polls.
 */
package com.inet.helpdesk.ticketview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateEvent;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The standard views as the ticket list reads them (TicketViewManager.registerTicketViews for the logged-in account),
 * while tickets are created and authorized through the web API.
 */
class TicketViewsTest
{
    @Test
    void anInquiryMovesFromTheNewToTheOpenAndTheClosedTickets() throws Exception
    {
        TestServer server = TestServer.get();
        // Baseline counts, so every assert compares a change and still holds whatever tickets
        // other tests have left behind.
        Map<String, Integer> before = counts();
        TestServer.Answer created = server.post( "/api/ticket/create", "{\"text\":\"j7\",\"fields\":{\"subject\":\"view\"}}", TestServer.master() );
        // The create route answers with the new ticket's number as plain text.
        int ticket = Integer.parseInt( created.body().trim() );
        // awaitCount returns the last polled value, so after a 15 second timeout the assertion
        // reports the count actually seen.
        assertEquals( before.get( "newtickets" ) + 1, awaitCount( "newtickets", before.get( "newtickets" ) + 1 ) );

        // A fresh resource with a unique name, so its sub view can hold only this ticket.
        GUID resource = UserGroupManager.getInstance().createGroup( "j7 view " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        // Applies action 5 with the escalate extension argument naming the new resource; that
        // argument is a JSON string inside JSON, which is why its quotes are escaped twice.
        assertEquals( 200, server.post( "/api/ticket/" + ticket + "/apply", "{\"text\":\"j7\",\"actionId\":5,\"extensionArguments\":{\"ticketactionextension.escalate\":\"{\\\"targetResID\\\":\\\"" + resource + "\\\"}\"}}", TestServer.master() ).code() );
        // Back to the baseline: the ticket has left the new tickets view.
        assertEquals( before.get( "newtickets" ), awaitCount( "newtickets", before.get( "newtickets" ) ) );
        assertEquals( before.get( "opentickets" ) + 1, awaitCount( "opentickets", before.get( "opentickets" ) + 1 ) );
        // grouped by resource: the new resource's sub view holds the ticket
        Map<String, Integer> after = counts();
        // The sub view id is "resourceid." followed by the resource GUID; the whole map is the
        // failure message.
        assertEquals( 1, after.get( "resourceid." + resource ), after.toString() );

        // closed: in the view of the tickets closed in the last 14 days (closeddate:14d)
        assertEquals( 200, server.post( "/api/ticket/" + ticket + "/apply", "{\"text\":\"j7\",\"actionId\":2}", TestServer.master() ).code() );
        assertEquals( before.get( "opentickets" ), awaitCount( "opentickets", before.get( "opentickets" ) ) );
        assertEquals( before.get( "closedtickets" ) + 1, awaitCount( "closedtickets", before.get( "closedtickets" ) + 1 ) );
    }

    @Test
    void aListOfAViewWithoutAccessDoesNotStopTheUpdatesOfOtherLists() throws Exception
    {
        TestServer server = TestServer.get();
        // -1 stands for no update yet; the first loop waits until the listener overwrites it.
        AtomicInteger newTickets = new AtomicInteger( -1 );
        // Both lists are registered inside the master's account scope, which is closed right after
        // registration.
        try( UserAccountScope scope = UserAccountScope.create( UserManager.MASTER_ACCOUNT_ID ) ) {
            // the master supervises no group, so the supervisor view has no search for the first list
            TicketViewManager.getInstance().registerTicketList( "j7-list1", listener( "supervisor", null ), new TicketListState( null, 100, null, true ) );
            // Only this list's listener records totals, here those of the new tickets view.
            TicketViewManager.getInstance().registerTicketList( "j7-list2", listener( "newtickets", newTickets ), new TicketListState( null, 100, null, true ) );
        }
        try {
            int before = -1;
            // Waits up to 150 × 100 ms = 15 s for the first update; the assignment inside the
            // condition keeps the last value read in before.
            for( int i = 0; i < 150 && (before = newTickets.get()) < 0; i++ ) {
                Thread.sleep( 100 );
            }
            server.post( "/api/ticket/create", "{\"text\":\"j7\",\"fields\":{\"subject\":\"list\"}}", TestServer.master() );
            // Waits for any change from the baseline rather than for a fixed value, so it stops on
            // the first update after the create.
            for( int i = 0; i < 150 && newTickets.get() == before; i++ ) {
                Thread.sleep( 100 );
            }
            assertEquals( before + 1, newTickets.get() );
        } finally {
            try( UserAccountScope scope = UserAccountScope.create( UserManager.MASTER_ACCOUNT_ID ) ) {
                TicketViewManager.getInstance().unregisterTicketList( "j7-list1" );
                TicketViewManager.getInstance().unregisterTicketList( "j7-list2" );
            }
        }
    }

    /**
     * @return a listener of the list of a view that keeps the total count of its last update
     */
    private static TicketListUpdateListener listener( String view, AtomicInteger total )
    {
        // getViewID chooses the view whose list this listener follows; with a null total updates
        // are ignored, as for the supervisor list.
        return new TicketListUpdateListener()
        {
            @Override
            public String getViewID()
            {
                return view;
            }

            @Override
            public void ticketListChanged( TicketListUpdateEvent event )
            {
                if( total != null ) {
                    // The AtomicInteger makes the value set here visible to the test thread's
                    // polling loop, whichever thread delivers the event.
                    total.set( event.totalSearchCount );
                }
            }
        };
    }

    /**
     * Polls counts() every 100 ms, up to 150 times, until the view's count equals expected, and
     * returns the last count read; each poll registers and unregisters the views afresh.
     */
    private static int awaitCount( String view, int expected ) throws Exception
    {
        int count = -1;
        for( int i = 0; i < 150 && count != expected; i++ ) {
            Thread.sleep( 100 );
            count = counts().get( view );
        }
        return count;
    }

    /**
     * Walks the view tree depth first, each view before its sub views; a repeated id keeps the
     * value put last.
     */
    private static void add( TicketViewState view, Map<String, Integer> counts )
    {
        counts.put( view.getID(), view.getTotalTicketCount() );
        for( TicketViewState subView : view ) {
            add( subView, counts );
        }
    }

    /**
     * @return the ticket count of each view and sub view of the master account, by view id
     */
    private static Map<String, Integer> counts()
    {
        Map<String, Integer> counts = new TreeMap<>();
        try( UserAccountScope scope = UserAccountScope.create( UserManager.MASTER_ACCOUNT_ID ) ) {
            // The views are registered only to read their counts and are dropped again within the
            // same scope, so nothing stays registered under this key between polls.
            for( TicketViewState view : TicketViewManager.getInstance().registerTicketViews( "j7-views" ) ) {
                add( view, counts );
            }
            TicketViewManager.getInstance().unregisterTicketViews( "j7-views" );
        }
        return counts;
    }
}
