package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates prepared statement wrapper. This prepared statement is only valid to use the SWING client
 * SQL statements on the server.
 */
public class DatabaseCommandFactory extends JavaCommandFactory {

    /**
     * The type is fixed per factory and passed to each new DatabaseCommand.
     */
    int commandTyp;

    /**
     * Creates a new DatabaseCommand.
     * @param cmdTyp the type of DatabaseCommand (UPDATE_COMMAND, SELECT_COMMAND, DELETE_COMMAND)
     */
    public DatabaseCommandFactory( int cmdTyp ) {
        this.commandTyp = cmdTyp;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException {
        // Without result set options DatabaseCommand stores -1 for both, so the statement is
        // prepared without them.
        return new DatabaseCommand( con, this.commandTyp );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int rsType,
            int rsConcur ) throws SQLException {

        return new DatabaseCommand( con, this.commandTyp, rsType, rsConcur );
    }
}
