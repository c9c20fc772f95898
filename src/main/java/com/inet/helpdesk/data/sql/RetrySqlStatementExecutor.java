package com.inet.helpdesk.data.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLTransientException;

import javax.annotation.Nonnull;

/**
 * Small helper for SQL executions that should retry once on transient JDBC errors.
 */
public class RetrySqlStatementExecutor
{

    /**
     * Executes a prepared statement and retries once for transient SQL errors.
     *
     * @param stmt the prepared statement
     * @return the update count
     * @throws SQLException if the execution or retry fails
     */
    public static int executeUpdate( @Nonnull PreparedStatement stmt ) throws SQLException
    {
        try
        {
            return stmt.executeUpdate();
        }
        catch( SQLException ex )
        {
            // Only SQLTransientException subclasses get the retry; every other SQLException is
            // rethrown unchanged, so the statement runs at most twice.
            if( ex instanceof SQLTransientException )
            {
                // Retry once on transient sql errors
                try
                {
                    // The interrupt is swallowed and the thread's interrupt flag is not restored,
                    // so the retry always follows.
                    Thread.sleep( 50 );
                }
                catch( InterruptedException e )
                {
                    // ignore
                }
                // A failure here propagates directly to the caller; no further retry is attempted.
                return stmt.executeUpdate();
            }
            else
            {
                throw ex;
            }
        }
    }
}
