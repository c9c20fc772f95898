package com.inet.helpdesk.ticketmanager.dao;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * An iterator over ResultSets.<br>
 * This will temporarily load data in steps while iterating it.
 *
 * @param <T> Type of entry
 */
public class ResultSetIterator<T> implements Iterator<T> {

    /**
     * Amount of ids per set.<br>
     */
    private static final int FETCHSIZE = 10000;

    /**
     * connection factory
     */
    private ConnectionFactory connectionFactory;

    /**
     * The current {@link ResultSet}.
     */
    private ResultSet rs;

    /**
     * The current {@link PreparedStatement} for rs.
     */
    private PreparedStatement st;

    /**
     * The current {@link Connection}.
     */
    private Connection con;

    /**
     * Next value is stored here when calling hasNext().
     */
    private T currentValue;

    /**
     * The Sql to execute on an update of the result.
     */
    private String sql;

    /**
     * The current position in result.
     */
    private int min;

    /**
     * The maximum position in result.
     */
    private int max;

    /**
     * Is set to true if the results are increasing.
     */
    private final boolean ascending;

    /**
     * The entry factory to convert the ResultSet to a T
     */
    private SqlFunction<ResultSet, T> entryFactory;

    /**
     * Indicates that a next value was fetched from database and not yet read. The fetched value is stored
     * in currentValue.
     */
    private boolean next;

    /**
     * Use this function for a finding minimum and maximum when executing the sql and apply the min and max
     * to the FETCHSIZE of the returned iteration.
     *
     * @param connectionFactory
     *         the connection factory
     * @param sql
     *         The Sql to execute on an update of the result. The variables "?" must be min and max
     * @param minMaxSql
     *         the sql to determine the range
     * @param entryFactory
     *         The entry factory to convert the ResultSet to a T
     * @return the new iterator
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    public static <T> ResultSetIterator<T> create(ConnectionFactory connectionFactory, String minMaxSql, String sql, SqlFunction<ResultSet, T> entryFactory) {
        try {
            // If the range query returns no row, min and max stay 0, so the range 0..0 is still
            // fetched once.
            int min = 0;
            int max = 0;
            Connection con = connectionFactory.getConnection();
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(minMaxSql);
            if (rs.next()) {
                min = rs.getInt(1);
                max = rs.getInt(2);
            }
            rs.close();
            st.close();
            con.close();
            // The range connection is closed before iterating; the iterator opens its own
            // connection lazily.
            return new ResultSetIterator<>(connectionFactory, sql, min, max, entryFactory);
        } catch (SQLException ex) {
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
    }
    /**
     * Create a iterator.
     *
     * @param connectionFactory
     *         the connection factory
     * @param sql
     *         The Sql to execute on an update of the result. The variables "?" must be min and max.
     * @param min
     *         the minimum value for the variables
     * @param max
     *         the maximum value for the variables
     * @param entryFactory
     *         The entry factory to convert the ResultSet to a T
     */
    public ResultSetIterator(ConnectionFactory connectionFactory, String sql, int min, int max, SqlFunction<ResultSet, T> entryFactory) {
        this.connectionFactory = connectionFactory;
        this.sql = sql;
        // Swapped bounds mean descending: for min 5 and max 1 the iteration walks from 1..5
        // downward.
        if (min <= max) {
            this.min = min;
            this.max = max;
            this.ascending = true;
        } else {
            this.min = max;
            this.max = min;
            this.ascending = false;
        }
        this.entryFactory = entryFactory;
    }

    /**
     * Returns the next element of this iteration.
     */
    @Override
    public T next() {
        if(hasNext()){
            next = false;
            return currentValue;
        }else{
            throw new NoSuchElementException();
        }
    }

    /**
     * Creates next result set regarding current position.
     *
     * @throws SQLException
     * @see #rs
     */
    private void nextResultSet() throws SQLException {
        if (ascending) {
            st.setInt(1, min);
            // Both bounds are inclusive; min 1 gives the window 1..10000, then min becomes 10001.
            st.setInt(2, min + FETCHSIZE - 1);
            min += FETCHSIZE;
        } else {
            // Descending with max 25000 queries 15001..25000 and then max becomes 15000. The last
            // window may reach below the original min.
            st.setInt(1, max - FETCHSIZE + 1);
            st.setInt(2, max);
            max -= FETCHSIZE;
        }
        rs = st.executeQuery();
    }

    /**
     * Returns <tt>true</tt> if the iteration has more elements. (In other
     * words, returns <tt>true</tt> if {@link #next} would return an element
     * rather than throwing an exception.)
     *
     * @return <tt>true</tt> if the iterator has more elements.
     * @throws PersistenceException
     *             If there is an exception from the jdbc.
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    public boolean hasNext() {
        if(next){
            return true;
        }
        try {
            // The loop runs while a window is left or a result set is still open; empty windows
            // are skipped until the range is used up.
            while (min <= max || rs != null) {
                if (con == null) {
                    con = connectionFactory.getConnection();
                    st = con.prepareStatement(sql);
                }
                if (rs == null) {
                    nextResultSet();
                }
                // The row is converted right away and kept, so repeated hasNext calls do not
                // advance the cursor.
                next = rs.next();
                if (next) {
                    currentValue = entryFactory.apply(rs);
                    return true;
                } else {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    rs = null;
                }
            }
        } catch (SQLException ex) {
            // Resources are released before the error is rethrown; after that, hasNext reopens a
            // connection only if a window is still left.
            finalize();
            throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
        // Once the range is exhausted everything is closed; further calls close again and return
        // false.
        finalize();
        return false;
    }

    @Override
    public void finalize() {
        try {
            rs.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            st.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            con.close();
        } catch (Exception e) {
            // ignore
        }
    }

    @FunctionalInterface
    interface SqlFunction<T, R> {
        R apply(T t) throws SQLException;
    }

}
