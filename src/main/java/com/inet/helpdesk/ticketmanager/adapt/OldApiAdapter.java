package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.UserSession;
import srv.controller.UserVersionManager;
import srv.controller.ticket.Auftrag;

/**
 * Contains methods that provide an abstraction for the "old way" things were and will be done
 */
public class OldApiAdapter
{

    /**
     * Removes the reference of a slave ticket of a bundle.
     *
     * @param slaveID the ticket ID of the Slave
     */
    public static void removeReferenzOfBundle( int slaveID )
    {
        // The slave ID is passed as its decimal string form, which is the key removeSubReferenz
        // takes.
        ServerUtilities.getOpenOrderController().removeSubReferenz( String.valueOf( slaveID ) );
    }

    /**
     * Informs the OpenOrderController about a changed bundle and lets the resource realize the changes.
     *
     * @param masterID the ticket ID of the master of the bundle that got changed
     */
    public static void updateBuendelInOOCAndNotifyResource( Connection con, int masterID )
    {
        OpenOrderController testConti = ServerUtilities.getOpenOrderController();
        // The master is checked first so that getAuftrag below can see the bundle's current state;
        // if it returns null, the bundle version and the resource are left untouched.
        testConti.checkOrders( con, new int[]{masterID}, true );
        Auftrag auf = testConti.getAuftrag( masterID );
        if( auf != null )
        {
            testConti.changeBuendelVersion( masterID );
            // The resource is looked up through the controller by the order's resource ID and is
            // then told to apply the pending changes.
            testConti.getResource( auf.getResource().getId() ).realizeChanges( testConti );
        }
    }

    /**
     * Resolves the account to its user ID and returns whatever session the meta controller holds
     * for that session ID after the update.
     */
    public static UserSession aktualisiereUserSessionInMetaController(int sessionID, UserAccount currentAccount) {
        UserSession result = ServerUtilities.conti.aktualisiereUserSession( sessionID, HDUsersAndGroups.getUserID( currentAccount ) );
        return result;
    }
    /**
     * @param newTicket The ticket to represent
     */
    public static void updateTicketInMCOrOOC( int ticketID, TicketVO oldTicket, TicketVO newTicket )
    {
        // A ticket the meta controller knows as a request is handled there; any other ticket is
        // handed to the OpenOrderController.
        TicketVO requestor = ServerUtilities.conti.getRequest( ticketID );
        if ( requestor != null )
        {
            // For a request the old and new ticket values are not used; only the owner's order
            // version is bumped, and only when an owner is set.
            ServerUtilities.conti.setChanged( MetaController.CHANGED_ANFRAGEN, false );
            if ( requestor.getOwnerID() != null )
            {
                UserVersionManager.getInstance().incOrderVersion( requestor.getOwnerID() );
            }
        } else {
            ServerUtilities.getOpenOrderController().ticketChanged( ticketID, oldTicket, newTicket );

            // The new ticket wins over the old one, so a deletion (new is null) still bumps the
            // previous owner's version. If both are null this throws a NullPointerException.
            GUID userId = newTicket != null ? newTicket.getOwnerID() : oldTicket.getOwnerID();
            if ( userId != null )
            {
                UserVersionManager.getInstance().incOrderVersion( userId );
            }
        }
    }

    /**
     * Uses the ID of the search and the given ticketIDs to write an entry of the search result
     * into the database (tblSearchresult).
     *
     * @param ticketIDs
     *          The ID's of the set to write.
     */
    public static void writeSearchTicketsToDB( Collection<Integer> ticketIDs, int searchID )
            throws ServerDataException
    {
        // Writes the search result as a full replacement: existing rows for this search are
        // deleted first, so running it twice leaves no duplicates. Nothing groups the delete and
        // the inserts into one transaction here.
        try(Connection con = ServerUtilities.getJJServer().getConnection("HDS")) {
            try(PreparedStatement pst2 = con.prepareStatement(
                "DELETE FROM tblSearchresult WHERE SearchID = ?")) {
                pst2.setInt(1, searchID);
                pst2.execute();
            }
            try(PreparedStatement pst = con.prepareStatement(
                "INSERT INTO tblSearchresult(BunID, SearchID) VALUES (?,?)")) {
                // The search ID is bound once and stays set for every insert; only the ticket ID
                // changes per row. An empty collection leaves the search with no rows. A null
                // element fails on unboxing.
                pst.setInt( 2, searchID );
                for( Integer ticketID : ticketIDs )
                {
                    pst.setInt( 1, ticketID );
                    pst.execute();
                }
            }
        } catch (SQLException e) {
            throw new ServerDataException(e);
        }
    }

    /**
     * Looks for tickets with searchID and returns them.
     *
     * @param userAccountID
     *          The ID of the searching user account.
     */
    public static List<Integer> getSearchedTickets( int userAccountID, int searchID )
        throws ServerDataException
    {
        final String pstString = "SELECT BunID FROM tblSearchresult WHERE tblSearchresult.SearchID = ? ";
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try
        {
            try
            {
                // The account is only checked for existence; the query itself is not filtered by
                // user.
                UserAccount userid = HDUsersAndGroups.getUserAccount( userAccountID );
                if ( userid == null )
                {
                    // The SQL-specific wrapper below does not catch this, so it is thrown as
                    // built.
                    throw new ServerDataException( new IllegalArgumentException( "The user #" + userAccountID + " does not exist." ) );
                }
                con = ServerUtilities.getJJServer().getConnection( "HDS" );
                pst = con.prepareStatement( pstString );
                pst.setInt( 1, searchID );
                rs = pst.executeQuery();
                List<Integer> ticketsOfSearch = new ArrayList<Integer>();
                while( rs.next() )
                {
                    int ticketID = rs.getInt( "BunID" );
                    ticketsOfSearch.add( ticketID );
                }

                return ticketsOfSearch;
            }
            catch( SQLException ex )
            {
                throw new ServerDataException( ex );
            }
        }
        finally
        {
            // Runs on every path, including the early throw before a connection exists, so
            // closeAll gets nulls there.
            ServerDataConnectorImpl.closeAll( con, pst, rs );
        }
    }

    /**
     * Prevents a NullPointerException by replacing null with an empty String.
     *
     * @param stringToTest
     *          The String to test.
     *
     * @return
     *          The stringToTest. If stringToTest is given as null, a
     *          String of length 0 will be returned.
     */
    public static @Nonnull String nullToEmpty( @Nullable String stringToTest )
    {
        return (stringToTest == null)?"":stringToTest;
    }

    /**
     * Passes straight through to the OpenOrderController.
     */
    public static void reloadBundledTickets(int masterID, List<Integer> slaveIDs) {
        ServerUtilities.getOpenOrderController().reloadBundledTickets(masterID, slaveIDs);
    }

}
