/*
 * Hands out a new WorkflowAddOrderCommand from each of its four prepare methods and ignores any
 * result-set type or concurrency arguments. Each creation is wrapped so that a Throwable is logged
 * through HDLogger and null is returned instead of the command.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory class for the {@link WorkflowAddOrderCommand}.
 */
public class WorkflowAddOrderCommandFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand(Connection con) throws SQLException {
        try {
            return new WorkflowAddOrderCommand(con);
        } catch (Throwable e) {
            HDLogger.error(e);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.jj.srv.JavaCommandFactory#prepareCommand(java.sql.Connection, int, int)
     */
    @Override
    public JavaCommand prepareCommand(Connection con, int rsType, int rsConcur) throws SQLException {
        // Drops rsType and rsConcur and delegates, because the command creates its own
        // scroll-sensitive, updatable statement.
        return prepareCallCommand(con);
    }

    /* (non-Javadoc)
     * @see com.inet.jj.srv.JavaCommandFactory#prepareCallCommand(java.sql.Connection)
     */
    @Override
    public JavaCommand prepareCallCommand(Connection con) {
        try {
            return new WorkflowAddOrderCommand(con);
        } catch (Throwable e) {
            HDLogger.error(e);
        }
        return null;
    }

    public JavaCommand prepareCallCommand(Connection con, int rsType, int rsConcur) throws SQLException {
        try {
            return new WorkflowAddOrderCommand(con);
        } catch (Throwable e) {
            HDLogger.error(e);
        }
        return null;
    }
}
