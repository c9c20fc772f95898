package com.inet.helpdesk.ticketmanager.adapt;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ResultSetDelegate;

/**
 * A read-only view of a result set: rows can be read but not written, so tickets are never changed
 * past the ticket manager, which keeps the search index and the events up to date.
 */
public class NoUpdateResultSet extends ResultSetDelegate
{

    /**
     * @param rs the result set to read from
     */
    public NoUpdateResultSet( ResultSet rs )
    {
        super( rs );
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        // Read-only is reported whatever concurrency the wrapped set has.
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public void updateRow() throws SQLException
    {
        // Throws instead of writing the row, so rows cannot be changed through this set. insertRow
        // and deleteRow behave the same way.
        throw new SQLException( "The result set is read only" );
    }

    @Override
    public void insertRow() throws SQLException
    {
        throw new SQLException( "The result set is read only" );
    }

    @Override
    public void deleteRow() throws SQLException
    {
        throw new SQLException( "The result set is read only" );
    }
}
