/*
 * Prepares one fixed SQL string on the connection it is given and wraps the statement in a
 * NotifyOnExecuteSQLCommand, together with the command name and the callback. The variants taking
 * rsType and rsConcur pass them on to prepareStatement; the call variants also use
 * prepareStatement, not prepareCall. Each call creates a new statement and command, while the
 * three fields are set once in the constructor and shared by all of them.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class NotifyOnExecuteSQLCommandFactory extends JavaCommandFactory
{
  /**
   * The same Runnable is handed to every command this factory creates.
   */
  private Runnable callback;

  private String commandName;

  /**
   * Prepared as given, with no parameters substituted here.
   */
  private String sql;

  public NotifyOnExecuteSQLCommandFactory(String commandName, String sql,Runnable callback)
  {
    this.commandName=commandName;
    this.sql=sql;
    this.callback=callback;
  }
  
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public JavaCommand prepareCommand(Connection conn) throws SQLException
  {
    return new NotifyOnExecuteSQLCommand(this.commandName,conn.prepareStatement(sql),callback);
  }

  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public JavaCommand prepareCommand(Connection conn, int rsType, int rsConcur) throws SQLException
  {
    return new NotifyOnExecuteSQLCommand(this.commandName,conn.prepareStatement(sql, rsType, rsConcur),callback);
  }

  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public JavaCommand prepareCallCommand(Connection conn) throws SQLException
  {
    return new NotifyOnExecuteSQLCommand(this.commandName,conn.prepareStatement(sql),callback);
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public JavaCommand prepareCallCommand(Connection conn, int rsType, int rsConcur) throws SQLException
  {
    return new NotifyOnExecuteSQLCommand(this.commandName,conn.prepareStatement(sql, rsType, rsConcur),callback);
  }

}
