package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory class for a {@link JavaCommand} implementation.
 */
public class UserSearchFetchCommandFactory extends JavaCommandFactory {

    /**
     * Package-private, so only code in package srv can create this factory directly.
     */
    UserSearchFetchCommandFactory() {
        // default constructor
    }

    /* (non-Javadoc)
     * @see com.inet.jj.srv.JavaCommandFactory#prepareCommand(java.sql.Connection)
     */
    @Override
    public JavaCommand prepareCommand(Connection con) throws SQLException {
        // Every call returns a new command. Its -1 type makes it use the driver's default
        // statement.
        return new UserSearchFetchCommand(con);
    }

    /* (non-Javadoc)
     * @see com.inet.jj.srv.JavaCommandFactory#prepareCommand(java.sql.Connection, int, int)
     */
    @Override
    public JavaCommand prepareCommand(Connection con, int rsType, int rsConcur) throws SQLException {
        return new UserSearchFetchCommand(con, rsType, rsConcur);
    }

}
