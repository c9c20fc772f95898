package com.inet.helpdesk.core.data;

import java.sql.CallableStatement;

/**
 * A SQL command that a {@link ServerSQLCommandFactory} prepares for a connection: a prepared or callable
 * statement with the JDBC surface. The server hands it out as a command of its own.
 */
public interface ServerSQLCommand extends CallableStatement
{
}
