/*
 * Both overloads create a NewOrderCommand and ignore the result set type and concurrency. Any
 * Throwable raised while constructing it is logged, and null is returned instead of throwing.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

@SuppressWarnings("serial")
public class NewOrderCommandFactory extends JavaCommandFactory
{

  @Override
  public JavaCommand prepareCommand( Connection theConnection ) throws SQLException
  {
    try{
      return new NewOrderCommand( theConnection );
    }catch(Throwable th){
      // Callers receive null in this case and must handle it.
      HDLogger.error(th);
      return null;
    }
  }

 /**
  * @inheritDoc
  */
  @Override
  public JavaCommand prepareCommand(Connection con, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    try{
      return new NewOrderCommand( con );
    }catch(Throwable th){
      HDLogger.error(th);
      return null;
    }
  }

}
