package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/** Liefert die Anzahl der Connects zum Server zurück. Über die Anzahl der connects, lässt sich feststellen, ob der
 * Server effizient arbeitet.
 */
public class ServerConnectsFactory extends JavaCommandFactory
{
    /**
     * Konstruktor.
     */
    ServerConnectsFactory()
    {
    }

    /** {@inheritDoc} */
    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException
    {
        // Each call builds a new ServerConnectsCommand on the given connection. The factory holds
        // no state, so one instance can serve every connection.
        return new ServerConnectsCommand( con );
    }

    /** {@inheritDoc} */
    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
    {
        // Same as above, but the requested result set type and concurrency are passed through
        // unchanged.
        return new ServerConnectsCommand( con, rsType, rsConcur );
    }
}
