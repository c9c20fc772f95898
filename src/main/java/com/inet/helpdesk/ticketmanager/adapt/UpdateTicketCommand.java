package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.shared.communication.UpdateCommandConstants;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs a prepared SQL statement that changes one ticket through the ticket manager's backdoor, so the
 * ticket's cache entry, search index and events are updated afterwards. The parameters go to the
 * statement as they are; the one at {@link UpdateCommandConstants#META_UPDATE_PARAMETER_TICKETID} is
 * also the ID of the changed ticket, e.g. the BunID of "UPDATE tblBuendel SET Status = ? WHERE BunID = ?".
 */
public class UpdateTicketCommand extends JavaCommand
{

    private final PreparedStatement statement;

    /**
     * -1 means no ticket id has been set; the executes then fail with IllegalArgumentException.
     */
    private int                     ticketId = -1;

    /**
     * @param statement the statement that changes the ticket
     */
    public UpdateTicketCommand( PreparedStatement statement )
    {
        this.statement = statement;
    }

    @Override
    public void setObject( int parameterIndex, Object x ) throws SQLException
    {
        // Only the parameter at this index is remembered as the ticket id, and it still goes to
        // the statement unchanged.
        if( parameterIndex == UpdateCommandConstants.META_UPDATE_PARAMETER_TICKETID )
        {
            // A value that is not a Number, e.g. the String "42", resets the id to -1. intValue
            // truncates a Long beyond the int range.
            ticketId = x instanceof Number ? ((Number)x).intValue() : -1;
        }
        statement.setObject( parameterIndex, x );
    }

    @Override
    public void clearParameters() throws SQLException
    {
        // Reset together with the parameters, so a reused command cannot report the previous
        // ticket as changed.
        ticketId = -1;
        statement.clearParameters();
    }

    /**
     * @throws IllegalArgumentException if no ticket ID was set
     */
    @Override
    public int executeUpdate() throws SQLException
    {
        // The statement runs inside the backdoor call, which refreshes the ticket, its search
        // index and its event after the change. The same holds for execute().
        return TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId, () -> {
            return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> statement.executeUpdate() );
        } );
    }

    /**
     * @throws IllegalArgumentException if no ticket ID was set
     */
    @Override
    public boolean execute() throws SQLException
    {
        return TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId, () -> {
            return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> statement.execute() );
        } );
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        // The count of the last execute on the wrapped statement.
        return statement.getUpdateCount();
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return statement.getConnection();
    }

    @Override
    public void close() throws SQLException
    {
        super.close();
        statement.close();
    }
}
