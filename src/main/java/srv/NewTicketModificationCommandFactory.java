/*
 * Creates a new NewTicketModificationCommand for each prepare call and ignores the connection,
 * type and concurrency, so no parameter lists are shared between commands.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class NewTicketModificationCommandFactory extends JavaCommandFactory
{
  NewTicketModificationCommandFactory()
  {   
  }
  
  public JavaCommand prepareCommand(Connection con) throws SQLException
  {
    return(new NewTicketModificationCommand());
  }

  public JavaCommand prepareCommand(Connection con, int rsType, int rsConcur) throws SQLException
  {
    return(new NewTicketModificationCommand());
  }

}
