/*
 * Handles executeDelete requests on behalf of the user who owns the calling session. For each
 * ticket ID it adds an entry to tblRealisierung and runs a status update command on tblBuendel.
 * When the request is not authorized, it also passes the ticket to MetaController.changeInRequest.
 * All SQL work in one call shares a single connection from the injected ConnectionFactory, and SQL
 * errors surface as IOException.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.MetaController;
import srv.controller.UserSession;

public class DeleteTicketsImpl extends ProxyPacketHandler implements DeleteTickets
{
  private static final int NOTHING_FLAG = 0;

  private final ConnectionFactory connectionFactory;

  private final MetaController metaDataController;

  public DeleteTicketsImpl(MetaController metaDataController, ConnectionFactory connectionFactory)
  {
    this.metaDataController = metaDataController;
    this.connectionFactory = connectionFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void executeDelete( int[] toDelete, boolean authorized,  Integer sessionId, String text ) throws IOException
  {
    // The session ID must map to a live session; its owner is the user recorded on every entry.
    UserSession session = metaDataController.getUserSession(sessionId);
    if (session == null) throw new IOException("unknown requester");
    UserAccount usr = session.getOwner();
    int userIdInt = HDUsersAndGroups.getUserID(usr);
    Timestamp current = new Timestamp( System.currentTimeMillis() );
    // The query returns no rows and only opens an updatable, scrollable result set on
    // tblRealisierung, which addRealisierung receives for every ticket.
    try (
        Connection con = connectionFactory.getConnection();
        Statement st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
        ResultSet rs = st.executeQuery( "SELECT * FROM tblRealisierung WHERE 1=0" )) {
      SpecialSqlCommand command = new SpecialSqlCommand( con, "SetBuendelStatus", "UPDATE tblBuendel SET Status = ? WHERE BunID = ?", -1, NOTHING_FLAG, false, 6, false );
      // The scope is opened for the requester's account ID and stays open for the whole loop.
      try( UserAccountScope scope = UserAccountScope.create( usr.getID() ) )
      {
        for( int ticketID : toDelete )
        {
          // Each ticket's entry is added inside
          // updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent for that ticket, and all
          // entries share the same timestamp taken before the loop.
          TicketManipulatorBackdoor.getBackdoor()
              .updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketID, () -> ServerUtilities.addRealisierung( null, rs, ticketID, ticketID, 7, 0, current, current, null,
                  userIdInt, usr.getDisplayName(), null, null, null, null, 0, text, 0, null, null ) );
          command.setInt( 1, 0 );
          command.setInt( 2, 400 );
          command.setInt( 3, ticketID );
          command.setInt( 4, 0 );
          command.setInt( 5, userIdInt );
          command.setInt( 6, userIdInt );
          command.executeUpdate();
          command.close();

          // Only unauthorized requests also call changeInRequest, with the value 400 and the
          // requester's ID.
          if( !authorized )
          {
            metaDataController.changeInRequest( ticketID, 400, userIdInt, sessionId, NOTHING_FLAG );
          }
        }
      }
    }
    catch( SQLException ex )
    {
      // An SQLException from any ticket aborts the loop and is wrapped, so tickets handled before
      // it keep their changes.
      throw new IOException( ex );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getRemoteInterface()
  {
    return DeleteTickets.class;
  }

}
