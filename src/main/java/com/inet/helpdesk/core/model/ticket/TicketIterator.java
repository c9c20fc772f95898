/*
 * Streams the joined rows of tblAuftraege and tblBuendel over one connection, which is opened in
 * the constructor, as a closeable Iterator of TicketWithReaSteps. Every hasNext call moves the
 * shared result set forward one row, and next then builds its value from whatever row is current.
 * Callers must therefore call hasNext exactly once before each next. They must also call close to
 * release the result set, its statement and the connection.
 */
package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TicketIterator implements Closeable, Iterator<TicketWithReaSteps> {

    /**
     * The implicit inner join on BunID returns a ticket row only when a matching tblBuendel row
     * exists.
     */
    private static final String SQL_GET_ALL_TICKETS = "SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.BunID = tblBuendel.BunID";

    private final ResultSet rs;
    private final Connection connection;

    /**
     * The connection and result set stay open until close, which reaches the statement through
     * rs.getStatement().
     */
    public TicketIterator(ConnectionFactory connectionFactory) throws SQLException {
        connection = connectionFactory.getConnection();
        PreparedStatement ps = connection.prepareStatement(SQL_GET_ALL_TICKETS);
        rs = ps.executeQuery();
    }

    @Override
    public boolean hasNext() {
        try {
            // rs.next moves the cursor, so a second hasNext without a next between them passes
            // over a row.
            return rs.next();
        } catch (SQLException e) {
            // A database error is logged and treated as the end of iteration.
            HDLogger.error(e);
        }
        return false;
    }

    @Override
    public TicketWithReaSteps next() {
        try {
            // Reads the row positioned by the last hasNext; a ServerDataException is logged and
            // next returns null.
            return new TicketWithReaSteps(readTicketFromResultSet(), readReastepsFromResultSet(), readAttachmentsFromResultSet());
        } catch (ServerDataException e) {
            HDLogger.error(e);
        }
        return null;
    }

    private List<String> readAttachmentsFromResultSet() {
        return new ArrayList<>();
    }

    private List<ReaStep> readReastepsFromResultSet() {
        return new ArrayList<>();
    }

    private Ticket readTicketFromResultSet() throws ServerDataException {
        return null;
    }

    @Override
    public void close() throws IOException {
        try {
            // Closes the result set, its statement and the connection from the factory.
            Statement statement = rs.getStatement();
            try {
                rs.close();
                statement.close();
            } finally {
                connection.close();
            }
        } catch (SQLException e) {
            // Wrapped because Closeable.close may only throw IOException.
            throw new IOException(e);
        }
    }
}
