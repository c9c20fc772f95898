/*
 * Runs one SQL string on its own Statement in a background thread. It either collects the BunID
 * column of every row into an ordered set or just executes the statement. The statement is created
 * in the constructor with a 30-second timeout and closed when run ends, so each instance runs only
 * once. Errors are caught and stored instead of thrown, so callers join the thread, then check
 * wasError and read getBunIDs.
 */
package com.inet.helpdesk.search;

import com.inet.helpdesk.core.HDLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class SqlQueryThread extends Thread {

    private String query = "";

    private Statement queryStatement;

    private ResultSet results;

    private LinkedHashSet<String> resultids = new LinkedHashSet<String>();

    private boolean returnResultset = true;

    private SQLException error;

    /**
     * The statement is created on the caller's thread from the shared connection. resultset
     * chooses between executeQuery, which reads rows, and execute.
     */
    public SqlQueryThread( String query, Connection con, boolean resultset ) throws SQLException {
        this.query = query;
        this.returnResultset = resultset;
        queryStatement = con.createStatement();
        // This 30-second timeout is shorter than the 40-second join wait callers use.
        queryStatement.setQueryTimeout( 30 );
    }

    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal Searcher API")
    public void run() {
        try {
            // The query must return a column labelled BunID; duplicate IDs collapse in the set.
            if ( returnResultset ) {
                results = queryStatement.executeQuery( query );
                while ( results.next() ) {
                    resultids.add( results.getString( "BunID" ) );
                }
            } else {
                queryStatement.execute( query );
            }
        } catch ( SQLException e ) {
            // Logs the failing query and keeps the exception for wasError and getError.
            HDLogger.debug( query );
            error = e;
            HDLogger.error( e );
        } finally {
            if ( results != null ) {
                try {
                    results.close();
                } catch ( SQLException e ) {
                    // ignore
                }
            }
            if ( queryStatement != null ) {
                try {
                    queryStatement.close();
                } catch ( SQLException e ) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns the live set; read it only after join has returned for a finished thread.
     */
    LinkedHashSet<String> getBunIDs() {
        return resultids;
    }

    /**
     * @return true if there was an error during searching.
     */
    boolean wasError() {
        return error != null;
    }

    /**
     * @return the error
     */
    SQLException getError() {
        return error;
    }
}
