/*
 * Creates a new order from the command's key values and returns its id from executeUpdate. Missing
 * values get defaults, and the priority is taken from the user's default when none is given.
 * ServerUtilities.buildAuftrag writes the order, and then the creation is announced under the
 * producer's account scope. When the dispatcher is the producer and the status is below 100, the
 * request is also handed to changeInRequest.
 */
package srv;

import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import srv.controller.ticket.attributes.User;

/**
 * Creates a new ticket from the values passed to the command.
 */
@SuppressWarnings("serial")
public class NewOrderCommand extends AbstractJavaCommand
{


  public NewOrderCommand(Connection theConnection)
  {
    super(theConnection);
  }


  @Override
  public int executeUpdate() throws SQLException
  {
    int session = getIntValueForKey("hdsession", -1);
    int usrId = getIntValueForKey("UsrID", -1);
    int resId = getIntValueForKey("ResID", -1);
    int dispId = getIntValueForKey("DispID", 0);
    int producerId = getIntValueForKey("producer", -1);
    int html = getIntValueForKey("html", 0);
    int status = getIntValueForKey("Status", 0);
    int priId = getIntValueForKey("PriID", 0);
    int itiId = getIntValueForKey("ItiID", (Integer)Tickets.FIELD_ITIL_ID.getDefaultValue() );
    int klaId = getIntValueForKey("KlaID", 0);
    // BetID 0 is turned into null, so the order is built without a category.
    Integer katId = getIntValueForKey("BetID", 0);
    if( katId == 0 )
    {
      katId = null;
    }
    int reaId = getIntValueForKey("AttachmentRef", 0);

    UserAccount userAccount = HDUsersAndGroups.getUserAccount( usrId );
    // A missing or non-positive PriID is replaced by the default priority for the requesting
    // user's account.
    if( priId <= 0 )
    {
      priId = DefaultValueManagerImpl.getInstance().getDefaultPriorityID( userAccount );
    }
    User producer = new User( HDUsersAndGroups.getUserAccount( producerId ) );

    // The order row is written here, before the producer's account is checked below.
    int aufid = ServerUtilities.buildAuftrag(getConnection(), usrId, resId, priId, klaId, itiId, html, katId, (String)get("Betreff"),
                                             (String)get("Auftrag"), (String)get("spezFeld"), (String)get("BunFeld1"),
                                             (String)get("BunFeld2"), (String)get("BunFeld3"), (String)get("BunFeld4"),
                                             new Timestamp(System.currentTimeMillis()), producer.getUsrID(), producer.getDisplayName(), producer.getDisplayName(),
                                             (String)get("typString"),
                                             status, reaId,
                                             get("DeadlineZeit"), get("SollZeit"));

    UserAccount ua = HDUsersAndGroups.getUserAccount( producerId );
    if(ua != null)
    {
      try (Closeable closeable = UserAccountScope.create(ua.getID()))
      {
        TicketManipulatorBackdoor.getBackdoor().notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent( aufid );
      }
      catch( IOException e )
      {
        // An IOException from closing the account scope is rethrown as an SQLException.
        throw new SQLException(e);
      }
    } else {
      // When the producer has no account, this is thrown after the order has already been built.
      throw new IllegalArgumentException("Producer does not exist: " + producerId);
    }

    // Example: DispID 5, producer 5, Status 10 calls changeInRequest; Status 100 or a different
    // dispatcher skips it.
    if( dispId == producerId && status < 100 )
    {
      ServerUtilities.conti.changeInRequest(aufid, status, dispId, session, 2);
    }
    return aufid;
  }

  @Override
  public boolean execute() throws SQLException
  {
    // Only executeUpdate is supported by this command.
    throw new SQLException("not supported");
  }

  @Override
  public ResultSet executeQuery() throws SQLException
  {
    throw new SQLException("not supported");
  }

}
