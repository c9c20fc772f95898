/*
 * Wraps a result set so that the notifier runs after each successful insertRow or updateRow. If
 * the delegate throws, the notifier does not run.
 */
package srv;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NotifyOnExecuteSQLCommandResultSet extends ResultSetDelegate
{
  private Runnable notifier;

  public NotifyOnExecuteSQLCommandResultSet(ResultSet rs, Runnable notifier)
  {
    super(rs);
    this.notifier = notifier;
  }
  
  public void insertRow() throws SQLException {
    super.insertRow();
    notifier.run();
  }

  public void updateRow() throws SQLException {    
    super.updateRow();
    notifier.run();
  }

}
