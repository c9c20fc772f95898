package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Command factory for the pseudo user name command.
 *
 */
public class PseudoUsernameCommandFactory extends JavaCommandFactory {

  /** SQL pseudo command */
  private String sql;

  /** user id column name */
  public static final String ID_COLUMN = "UserID";

  /**
   * Erstellt ein neues CommandFactory-Objekt.
   */
  public PseudoUsernameCommandFactory(String sql) {
    // The SQL is kept as given and prepared once for each command created.
    this.sql = sql;
  }

  /* (Kein Javadoc)
   * @see com.inet.jj.srv.JavaCommandFactory#prepareCommand(java.sql.Connection)
   */
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public JavaCommand prepareCommand(Connection conn) throws SQLException {
    return(new PseudoUserNameCommand(conn.prepareStatement(sql)));
  }

  /* (Kein Javadoc)
   * @see com.inet.jj.srv.JavaCommandFactory#prepareCommand(java.sql.Connection, int, int)
   */
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public JavaCommand prepareCommand(Connection conn, int rsType, int rsConcur) throws SQLException {
    return(new PseudoUserNameCommand(conn.prepareStatement(sql, rsType, rsConcur)));
  }

}
