/*
 * Hands out a fresh ItilCommand for each prepared command, passing the connection and result-set
 * arguments through unchanged.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A JavaCommand factory that creates ItilCommands.
 */
public class ItilCommandFactory extends JavaCommandFactory
{
  ItilCommandFactory()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JavaCommand prepareCommand( Connection con ) throws SQLException
  {
    return new ItilCommand( con );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
  {
    return new ItilCommand( con, rsType, rsConcur );
  }
}
