/*
 * Returns a new MailCommand on every call; the connection and result-set arguments are ignored, so
 * commands share no state.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A JavaCommand factory that creates MailCommands.
 */
public class MailFactory extends JavaCommandFactory
{
  MailFactory()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JavaCommand prepareCommand( Connection con ) throws SQLException
  {
    return new MailCommand();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
  {
    return new MailCommand();
  }
}
