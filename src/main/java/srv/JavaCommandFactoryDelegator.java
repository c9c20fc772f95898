/*
 * Adapts a ServerSQLCommandFactory to the JavaCommandFactory API: each overload asks the wrapped
 * factory for a command with the same arguments and wraps the result in a JavaCommandDelegator.
 */
package srv;

import com.inet.helpdesk.core.data.ServerSQLCommandFactory;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class JavaCommandFactoryDelegator extends JavaCommandFactory
{
  /**
   * Set once in the constructor; every prepared command comes from it.
   */
  private final ServerSQLCommandFactory factory;

  /**
   * New instance
   *
   * @param factory
   *          the factory for the commands
   */
  public JavaCommandFactoryDelegator( ServerSQLCommandFactory factory )
  {
    this.factory = factory;
  }

  @Override
  public JavaCommand prepareCommand( Connection con ) throws SQLException
  {
    return new JavaCommandDelegator( factory.prepareCommand( con ) );
  }

  @Override
  public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
  {
    return new JavaCommandDelegator( factory.prepareCommand( con, rsType, rsConcur ) );
  }

}
