/*
 * Creates one UserSearchCommand per connection, passing the pseudoUsername flag fixed when the
 * factory was built. The overload without result set arguments leaves the statement at the
 * connection's default type. The other overload passes the type and concurrency through.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory für das UserSearchCommand.
 */
public class UserSearchCommandFactory extends JavaCommandFactory
{
    /** Benutzernamen rekonstruieren. */
    private boolean pseudoUsername;

    /**
     * Konstruktor.
     * 
     * @param pseudoUsername Benutzernamen rekonstruieren.
     */
    UserSearchCommandFactory( boolean pseudoUsername )
    {
        this.pseudoUsername = pseudoUsername;
    }

    /** {@inheritDoc} */
    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException
    {
        // The two-argument constructor uses -1 as the type, which selects the default
        // createStatement.
        return new UserSearchCommand( con, pseudoUsername );
    }

    /** {@inheritDoc} */
    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
    {
        return new UserSearchCommand( con, rsType, rsConcur, pseudoUsername );
    }
}
