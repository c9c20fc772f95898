package com.inet.jj.srv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Creates the {@link JavaCommand} of a named server command on a connection, each time the command is
 * run. Registered at the JJServer with {@link JJServer#addCommand(String, JavaCommandFactory)}.
 */
public abstract class JavaCommandFactory
{
    /**
     * Creates a new command.
     *
     * @param con the connection the command works on
     * @return the new command
     * @throws SQLException if the command cannot be created
     */
    public abstract JavaCommand prepareCommand( Connection con ) throws SQLException;

    /**
     * Creates a new command whose result sets should have the given type and concurrency. Unless a
     * factory overrides it, the type and concurrency are left to the command.
     *
     * @param con the connection the command works on
     * @param rsType the result set type, see {@link java.sql.ResultSet}
     * @param rsConcur the result set concurrency, see {@link java.sql.ResultSet}
     * @return the new command
     * @throws SQLException if the command cannot be created
     */
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
    {
        // rsType and rsConcur are dropped here, so the command decides them; a factory that must
        // honour them has to override this overload, not only the one-argument form.
        return prepareCommand( con );
    }

    /**
     * Creates the command as a callable command. A factory whose commands are callable overrides it;
     * otherwise callers fall back to {@link #prepareCommand(Connection)}.
     *
     * @param con the connection the command works on
     * @return the new command
     * @throws SQLException always here: the command has no callable form
     */
    public JavaCommand prepareCallCommand( Connection con ) throws SQLException
    {
        // SQLFeatureNotSupportedException is a subclass of SQLException, so a caller catching
        // SQLException also gets this. The message uses the runtime class, so it names the
        // concrete factory rather than this base class.
        throw new SQLFeatureNotSupportedException( getClass().getSimpleName() + " has no callable command" );
    }
}
