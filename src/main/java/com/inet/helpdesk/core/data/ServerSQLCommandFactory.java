package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQLCommandFactories could prepare SQL commands in proper way using prepared statements with variables (if required).
 */
public interface ServerSQLCommandFactory
{

    /**
     * Prepare an unspecified one-time SQL command.
     * This method must return an {@link ServerSQLCommand} for the optimal way
     * to execute the task. In this context optimal means that the logic does not
     * matter but the best prepared statement should be returned. The best
     * prepared statement uses the cache for prepared statements for one
     * connection and good distinguishing variables.
     *
     * @param connection the SQL connection
     * @return the SQL command
     * @throws SQLException to handle if there are problems using the connection
     */
    ServerSQLCommand prepareCommand( Connection connection ) throws SQLException;

    /**
     * Prepare an unspecified one-time SQL command.
     * This method must return an {@link ServerSQLCommand} for the optimal way
     * to execute the task. In this context optimal means that the logic does not
     * matter but the best prepared statement should be returned. The best
     * prepared statement uses the cache for prepared statements for one
     * connection and good distinguishing variables.
     *
     * @param connection the SQL connection
     * @param parameter1 an variable to distinguish the prepared statement
     * @param parameter2 an second variable to distinguish prepared statements
     * @return the SQL command
     * @throws SQLException to handle if there are problems using the connection
     */
    ServerSQLCommand prepareCommand( Connection connection, int parameter1, int parameter2 ) throws SQLException;

    /**
     * Provides a name of the command produced by this command factory. Useful
     * in SQL error status message, e.g.: "Error while running XYZ SQL command
     * on this session"
     *
     * @return the name of the constructed SQL command.
     */
    String getCommandName();
}
