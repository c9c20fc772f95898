/*
 * Builds an UpdateTicketCommand around a statement prepared from the SQL given at construction,
 * once for each connection handed to prepareCommand.
 */
package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * create a command for updating a ticket
 */
public class UpdateTicketCommandFactory extends JavaCommandFactory
{

    private String sql;

    public UpdateTicketCommandFactory(String sql)
    {
        this.sql = sql;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC",
        justification = "creates a command for executing the statement")
    @Override
    public JavaCommand prepareCommand( Connection conn ) throws SQLException
    {
        // Each call prepares a fresh statement on the passed connection; the SQL text is used as
        // given, and no parameters are bound here.
        return new UpdateTicketCommand(conn.prepareStatement( sql ));
    }
}
