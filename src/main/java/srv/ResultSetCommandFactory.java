/*
 * Builds a ResultSetCommand bound to the fixed command name and the given connection for every
 * prepare variant, ignoring result set type and concurrency. Any Throwable during construction is
 * logged and null is returned instead of an exception, so callers have to handle a null command.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class ResultSetCommandFactory extends JavaCommandFactory
{
  /**
   * Set once in the constructor and shared by every command this factory creates.
   */
  String command;
  ResultSetCommandFactory(String fixCommand)
  {
    command=fixCommand;
  }

  public JavaCommand prepareCommand(Connection con) throws SQLException
  {
    try
    {
    return(new ResultSetCommand(command,con));
    }
    catch(Throwable e)
    {
      HDLogger.error(e);
      return null;
    }
  }

  public JavaCommand prepareCommand(Connection con, int rsType, int rsConcur) throws SQLException
  {
    try
    {
    return(new ResultSetCommand(command,con));
    }
    catch(Throwable e)
    {
      HDLogger.error(e);
      return null;
    }
  }
  
  public JavaCommand prepareCallCommand(Connection con)
  {
    try
    {
    return(new ResultSetCommand(command,con));
    }
    catch(Throwable e)
    {
      HDLogger.error(e);
      return null;
    }
  }
  
  public JavaCommand prepareCallCommand(Connection con, int rsType, int rsConcur) throws SQLException
  {
    try
    {
    return(new ResultSetCommand(command,con));
    }
    catch(Throwable e)
    {
      HDLogger.error(e);
      return null;
    }
  }
}
