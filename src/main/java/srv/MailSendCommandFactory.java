package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Both methods ignore result set type and concurrency and return a new MailSendCommand on the
 * given connection.
 */
@SuppressWarnings("serial")
public class MailSendCommandFactory extends
                                   JavaCommandFactory
{

  /**
   * Change internal state of connection or perform other work in connection scope.
   * The resulting JavaCommand will automatically hold the connection while executing and make it available
   * by #getConnection().
   */
  @Override
  public JavaCommand prepareCommand(Connection con) throws SQLException
  {
    return new MailSendCommand(con);
  }

  /**
   * Change internal state of connection or perform other work in connection scope.
   * The resulting JavaCommand will automatically hold the connection while executing and make it available
   * by #getConnection().
   */
  @Override
  public JavaCommand prepareCommand(Connection con, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return new MailSendCommand(con);
  }

}
