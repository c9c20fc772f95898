/*
 * Gives server-side commands a base that a client drives through the JDBC CallableStatement
 * interface, with no SQL text behind them. The many typed setters narrow down to two methods,
 * setObject(int, Object) and setObject(String, Object). A subclass can therefore accept all its
 * parameters by overriding those two, and then override one of execute, executeQuery or
 * executeUpdate to run. The statement settings live in private fields that are read and written
 * only by their own getters and setters. Apart from the negative checks on max rows and query
 * timeout, they are stored as given, and their meaning is left to the subclass. The remaining
 * calls either return a fixed answer or throw: the SQL-text overloads throw a plain SQLException,
 * and the others throw SQLFeatureNotSupportedException.
 */
package com.inet.jj.srv;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A named server command written in Java: the JJServer hands it out like a prepared or callable
 * statement, and a client sets its parameters and runs it. A subclass overrides the part of the JDBC
 * surface it takes part in, usually some setters and execute, executeQuery or executeUpdate.
 * <p>
 * What a subclass does not override: every typed parameter setter passes its value on to
 * setObject(int, Object) or setObject(String, Object), which refuse the parameter unless overridden;
 * setNull passes null. The statement settings (max rows, query timeout, fetch size and direction, max
 * field size, poolable, closed) are kept here. A command has no out parameters, no batch and takes no
 * SQL text; those calls throw. getResultSet, getUpdateCount and getMoreResults report no further
 * results, as the results come from the execute methods themselves.
 */
public abstract class JavaCommand implements CallableStatement
{
    /**
     * Zero by default, which means no limit, and setMaxRows keeps it at zero or above. The value
     * is only stored here, so a subclass that limits its rows has to read it with getMaxRows.
     */
    private int     maxRows;

    /**
     * Seconds, zero by default and never negative because setQueryTimeout refuses values below
     * zero. Nothing in this class times a run, so a subclass that honours the timeout reads
     * getQueryTimeout itself.
     */
    private int     queryTimeout;

    /**
     * Kept exactly as the client gave it, zero until set; only a subclass can give it a meaning.
     */
    private int     fetchSize;

    /**
     * Starts at FETCH_FORWARD, which matches the TYPE_FORWARD_ONLY type that getResultSetType
     * reports.
     */
    private int     fetchDirection = ResultSet.FETCH_FORWARD;

    /**
     * Zero until setMaxFieldSize is called; stored without any check and not applied to any value
     * in this class.
     */
    private int     maxFieldSize;

    /**
     * False until setPoolable(true) is called.
     */
    private boolean poolable;

    /**
     * Turns true once closeOnCompletion is called, and no method turns it back.
     */
    private boolean closeOnCompletion;

    /**
     * Set by close and read by isClosed; nothing sets it back to false, so a closed command stays
     * closed.
     */
    private boolean closed;

    @Override
    public void close() throws SQLException
    {
        // Only marks the command closed and releases nothing. A second call keeps it closed
        // without an error. A subclass that overrides close without calling super.close leaves
        // isClosed reporting false.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    /**
     * @return the maximum number of rows a query should give, 0 for no limit
     */
    @Override
    public int getMaxRows() throws SQLException
    {
        return maxRows;
    }

    @Override
    public void setMaxRows( int max ) throws SQLException
    {
        // The check comes before the store, so a refused value leaves the old one in place: after
        // setMaxRows(50), a call to setMaxRows(-1) throws and getMaxRows still gives 50. Zero is
        // accepted and means no limit.
        if( max < 0 )
        {
            throw new SQLException( "max rows must not be negative: " + max );
        }
        maxRows = max;
    }

    /**
     * @return the query timeout in seconds, 0 for no limit
     */
    @Override
    public int getQueryTimeout() throws SQLException
    {
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout( int seconds ) throws SQLException
    {
        // Same order as in setMaxRows: after setQueryTimeout(30), a call to setQueryTimeout(-5)
        // throws with a message ending in -5, and getQueryTimeout still gives 30.
        if( seconds < 0 )
        {
            throw new SQLException( "query timeout must not be negative: " + seconds );
        }
        queryTimeout = seconds;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    @Override
    public void setFetchSize( int rows ) throws SQLException
    {
        // No range check here; zero or any other int is stored as given and returned by
        // getFetchSize.
        fetchSize = rows;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    @Override
    public void setFetchDirection( int direction ) throws SQLException
    {
        // The value is not compared with FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN, so
        // getFetchDirection gives back whatever the last call passed.
        fetchDirection = direction;
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        return maxFieldSize;
    }

    @Override
    public void setMaxFieldSize( int max ) throws SQLException
    {
        maxFieldSize = max;
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        return poolable;
    }

    @Override
    public void setPoolable( boolean poolable ) throws SQLException
    {
        this.poolable = poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        // Only records the request. Nothing in this class closes the command after its results are
        // read, so the flag matters only where a subclass reads isCloseOnCompletion.
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        return closeOnCompletion;
    }

    /**
     * A command gives its results directly, so there are no warnings.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return null;
    }

    /**
     * Nothing to clear, since getWarnings here always gives null.
     */
    @Override
    public void clearWarnings() throws SQLException
    {
    }

    /**
     * There is no SQL text to escape.
     */
    @Override
    public void setEscapeProcessing( boolean enable ) throws SQLException
    {
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        // The type, concurrency and holdability are fixed answers that no setter changes;
        // setFetchDirection, for example, does not alter what getResultSetType returns.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    /**
     * @return null here; a command that works on a connection returns it
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        return null;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        // A client that calls execute and then getResultSet gets null here unless the subclass
        // overrides this method.
        return null;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        // Minus one is the JDBC value for "no update count". Together with getMoreResults
        // returning false, it tells a generic client loop over execute and getMoreResults that no
        // further result follows.
        return -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return false;
    }

    @Override
    public boolean getMoreResults( int current ) throws SQLException
    {
        // The current flag, such as CLOSE_CURRENT_RESULT, is ignored; the answer is false for any
        // value.
        return false;
    }

    /**
     * @return null, the columns are known only from the result set
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return null;
    }

    /**
     * @return the exception for the getters and registrations of out parameters, which a command does not have
     */
    private SQLFeatureNotSupportedException noOutParameters()
    {
        // Returned rather than thrown, so each caller writes throw noOutParameters() and the
        // compiler sees that the method ends there without needing a return value. The message
        // starts with the runtime class name: for a subclass named ReportCommand it reads
        // "ReportCommand has no out parameters".
        return new SQLFeatureNotSupportedException( getClass().getSimpleName() + " has no out parameters" );
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        // There is no wrapped delegate; only this object can be returned.
        // unwrap(CallableStatement.class) or unwrap(PreparedStatement.class) returns this, while
        // unwrap(ResultSet.class) throws a message naming both classes.
        if( iface.isInstance( this ) )
        {
            return iface.cast( this );
        }
        throw new SQLException( getClass().getName() + " is no " + iface.getName() );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        // Uses the same test as unwrap, so a true answer here means unwrap with the same class
        // succeeds.
        return iface.isInstance( this );
    }

    @Override
    public void addBatch() throws SQLException
    {
        // Batches are refused with the feature exception, while the overload taking SQL text gets
        // a plain SQLException. A caller that catches only SQLFeatureNotSupportedException does
        // not catch the second one.
        throw new SQLFeatureNotSupportedException( "addBatch" );
    }

    @Override
    public void addBatch( String sql ) throws SQLException
    {
        // Each overload in this class that takes a String of SQL throws this same plain
        // SQLException, whatever the string holds.
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public void cancel() throws SQLException
    {
        // Throws whether or not a run is in progress; a running command cannot be stopped through
        // this call.
        throw new SQLFeatureNotSupportedException( "cancel" );
    }

    @Override
    public void clearBatch() throws SQLException
    {
        throw new SQLFeatureNotSupportedException( "clearBatch" );
    }

    @Override
    public void clearParameters() throws SQLException
    {
        // Throws rather than doing nothing. A client that clears parameters between runs of the
        // same command fails here unless the subclass overrides this method.
        throw new SQLFeatureNotSupportedException( "clearParameters" );
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        throw new SQLFeatureNotSupportedException( "executeBatch" );
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // One of the three run methods a subclass overrides. Left as is, the command cannot be run
        // this way, and the exception message names the method that was called.
        throw new SQLFeatureNotSupportedException( "executeQuery" );
    }

    @Override
    public ResultSet executeQuery( String sql ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        // Left as is, a client calling executeUpdate gets the feature exception naming this method
        // rather than an update count.
        throw new SQLFeatureNotSupportedException( "executeUpdate" );
    }

    @Override
    public int executeUpdate( String sql, int[] columnIndexes ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public int executeUpdate( String sql, String[] columnNames ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public int executeUpdate( String sql, int autoGeneratedKeys ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public int executeUpdate( String sql ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public boolean execute() throws SQLException
    {
        // Left as is, execute fails the same way. A subclass that overrides it and returns true
        // also needs getResultSet, which here gives null.
        throw new SQLFeatureNotSupportedException( "execute" );
    }

    @Override
    public boolean execute( String sql, int[] columnIndexes ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public boolean execute( String sql, String[] columnNames ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public boolean execute( String sql, int autoGeneratedKeys ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public boolean execute( String sql ) throws SQLException
    {
        throw new SQLException( "A prepared command takes no SQL text" );
    }

    @Override
    public Array getArray( String parameterName ) throws SQLException
    {
        // From here through the registerOutParameter overloads, each getter of a parameter value,
        // by name or by index, throws the exception built by noOutParameters; wasNull does the
        // same.
        throw noOutParameters();
    }

    @Override
    public Array getArray( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public BigDecimal getBigDecimal( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public BigDecimal getBigDecimal( int parameterIndex, int scale ) throws SQLException
    {
        // The scale argument plays no part, as the call fails before any value exists.
        throw noOutParameters();
    }

    @Override
    public BigDecimal getBigDecimal( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Blob getBlob( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Blob getBlob( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public boolean getBoolean( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public boolean getBoolean( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public byte getByte( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public byte getByte( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public byte[] getBytes( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public byte[] getBytes( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Reader getCharacterStream( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Reader getCharacterStream( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Clob getClob( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Clob getClob( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Date getDate( String parameterName, Calendar cal ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Date getDate( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Date getDate( int parameterIndex, Calendar cal ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Date getDate( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public double getDouble( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public double getDouble( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public float getFloat( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public float getFloat( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        // Not an out-parameter getter, so it throws its own feature exception naming the method
        // instead of the out-parameter message.
        throw new SQLFeatureNotSupportedException( "getGeneratedKeys" );
    }

    @Override
    public int getInt( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public int getInt( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public long getLong( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public long getLong( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Reader getNCharacterStream( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Reader getNCharacterStream( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public NClob getNClob( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public NClob getNClob( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public String getNString( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public String getNString( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public <T> T getObject( String parameterName, Class<T> type ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Object getObject( String parameterName, Map<String, Class<?>> map ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Object getObject( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public <T> T getObject( int parameterIndex, Class<T> type ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Object getObject( int parameterIndex, Map<String, Class<?>> map ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Object getObject( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        // The command reports no parameter count or types. Which parameters it takes shows only in
        // whether setObject accepts them.
        throw new SQLFeatureNotSupportedException( "getParameterMetaData" );
    }

    @Override
    public Ref getRef( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Ref getRef( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public RowId getRowId( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public RowId getRowId( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public SQLXML getSQLXML( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public SQLXML getSQLXML( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public short getShort( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public short getShort( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public String getString( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public String getString( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Time getTime( String parameterName, Calendar cal ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Time getTime( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Time getTime( int parameterIndex, Calendar cal ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Time getTime( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Timestamp getTimestamp( String parameterName, Calendar cal ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Timestamp getTimestamp( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Timestamp getTimestamp( int parameterIndex, Calendar cal ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public Timestamp getTimestamp( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public URL getURL( String parameterName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public URL getURL( int parameterIndex ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public void registerOutParameter( String parameterName, int sqlType, String typeName ) throws SQLException
    {
        // Registration fails at once, so a client never reaches a getter with a registered out
        // parameter.
        throw noOutParameters();
    }

    @Override
    public void registerOutParameter( String parameterName, int sqlType, int scale ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public void registerOutParameter( String parameterName, int sqlType ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public void registerOutParameter( int parameterIndex, int sqlType, String typeName ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public void registerOutParameter( int parameterIndex, int sqlType, int scale ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public void registerOutParameter( int parameterIndex, int sqlType ) throws SQLException
    {
        throw noOutParameters();
    }

    @Override
    public void setArray( int parameterIndex, Array x ) throws SQLException
    {
        // Typed setters from here on pass their value to the two-argument setObject of the same
        // key form, index or name. Extra arguments such as stream lengths, calendars, SQL types
        // and type names are dropped, so a subclass that overrides setObject(int, Object) receives
        // every index-based setter of this class.
        setObject( parameterIndex, x );
    }

    @Override
    public void setAsciiStream( String parameterName, InputStream x, int length ) throws SQLException
    {
        // The length is dropped, so the subclass gets the stream itself and reads as much as it
        // needs. With a length of 100 and a longer stream, nothing here cuts the bytes past 100.
        setObject( parameterName, x );
    }

    @Override
    public void setAsciiStream( String parameterName, InputStream x, long length ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setAsciiStream( String parameterName, InputStream x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setAsciiStream( int parameterIndex, InputStream x, int length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setAsciiStream( int parameterIndex, InputStream x, long length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setAsciiStream( int parameterIndex, InputStream x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBigDecimal( String parameterName, BigDecimal x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBigDecimal( int parameterIndex, BigDecimal x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBinaryStream( String parameterName, InputStream x, int length ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBinaryStream( String parameterName, InputStream x, long length ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBinaryStream( String parameterName, InputStream x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBinaryStream( int parameterIndex, InputStream x, int length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBinaryStream( int parameterIndex, InputStream x, long length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBinaryStream( int parameterIndex, InputStream x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBlob( String parameterName, InputStream x, long length ) throws SQLException
    {
        // An InputStream given to setBlob arrives as the InputStream, not as a Blob. The subclass
        // sees setBlob(1, in) and setBinaryStream(1, in) the same way, and has to check the
        // object's type to tell a stream from a Blob.
        setObject( parameterName, x );
    }

    @Override
    public void setBlob( String parameterName, InputStream x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBlob( String parameterName, Blob x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBlob( int parameterIndex, InputStream x, long length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBlob( int parameterIndex, InputStream x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBlob( int parameterIndex, Blob x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBoolean( String parameterName, boolean x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBoolean( int parameterIndex, boolean x ) throws SQLException
    {
        // The primitive is boxed on the way, so setBoolean(1, true) arrives at setObject as
        // Boolean.TRUE.
        setObject( parameterIndex, x );
    }

    @Override
    public void setByte( String parameterName, byte x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setByte( int parameterIndex, byte x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setBytes( String parameterName, byte[] x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setBytes( int parameterIndex, byte[] x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setCharacterStream( String parameterName, Reader x, int length ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setCharacterStream( String parameterName, Reader x, long length ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setCharacterStream( String parameterName, Reader x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setCharacterStream( int parameterIndex, Reader x, int length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setCharacterStream( int parameterIndex, Reader x, long length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setCharacterStream( int parameterIndex, Reader x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setClob( String parameterName, Reader x, long length ) throws SQLException
    {
        // A Reader given to setClob arrives as the Reader, not as a Clob. setClob(1, reader) and
        // setCharacterStream(1, reader) look the same to the subclass.
        setObject( parameterName, x );
    }

    @Override
    public void setClob( String parameterName, Reader x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setClob( String parameterName, Clob x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setClob( int parameterIndex, Reader x, long length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setClob( int parameterIndex, Reader x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setClob( int parameterIndex, Clob x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setCursorName( String name ) throws SQLException
    {
        // Refused, in line with the forward-only, read-only result sets this class reports.
        throw new SQLFeatureNotSupportedException( "setCursorName" );
    }

    @Override
    public void setDate( String parameterName, Date x, Calendar cal ) throws SQLException
    {
        // The calendar is dropped, so the Date object goes on unchanged and no time zone
        // adjustment happens here. A subclass that needs the calendar overrides this overload
        // itself.
        setObject( parameterName, x );
    }

    @Override
    public void setDate( String parameterName, Date x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setDate( int parameterIndex, Date x, Calendar cal ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setDate( int parameterIndex, Date x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setDouble( String parameterName, double x ) throws SQLException
    {
        // Boxed to a Double, so setDouble(1, 2.5) arrives as Double 2.5. A subclass that wants a
        // BigDecimal converts it itself.
        setObject( parameterName, x );
    }

    @Override
    public void setDouble( int parameterIndex, double x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setFloat( String parameterName, float x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setFloat( int parameterIndex, float x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setInt( String parameterName, int x ) throws SQLException
    {
        // Boxed to an Integer: setInt("count", 42) arrives as setObject("count",
        // Integer.valueOf(42)).
        setObject( parameterName, x );
    }

    @Override
    public void setInt( int parameterIndex, int x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setLong( String parameterName, long x ) throws SQLException
    {
        // Boxed to a Long, so a subclass that casts the value to Integer fails on a parameter set
        // through setLong.
        setObject( parameterName, x );
    }

    @Override
    public void setLong( int parameterIndex, long x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setNCharacterStream( String parameterName, Reader x, long length ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setNCharacterStream( String parameterName, Reader x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setNCharacterStream( int parameterIndex, Reader x, long length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setNCharacterStream( int parameterIndex, Reader x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setNClob( String parameterName, Reader x, long length ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setNClob( String parameterName, Reader x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setNClob( String parameterName, NClob x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setNClob( int parameterIndex, Reader x, long length ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setNClob( int parameterIndex, Reader x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setNClob( int parameterIndex, NClob x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setNString( String parameterName, String x ) throws SQLException
    {
        // National strings are not told apart from plain strings: setNString and setString both
        // hand a String to the same setObject.
        setObject( parameterName, x );
    }

    @Override
    public void setNString( int parameterIndex, String x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setNull( String parameterName, int sqlType, String typeName ) throws SQLException
    {
        // The SQL type and type name are dropped and null goes to setObject. A subclass therefore
        // cannot tell setNull(1, Types.INTEGER) from setNull(1, Types.VARCHAR), or either of them
        // from setString(1, null).
        setObject( parameterName, null );
    }

    @Override
    public void setNull( String parameterName, int sqlType ) throws SQLException
    {
        setObject( parameterName, null );
    }

    @Override
    public void setNull( int parameterIndex, int sqlType, String typeName ) throws SQLException
    {
        setObject( parameterIndex, null );
    }

    @Override
    public void setNull( int parameterIndex, int sqlType ) throws SQLException
    {
        setObject( parameterIndex, null );
    }

    @Override
    public void setObject( String parameterName, Object x, int targetSqlType, int scaleOrLength ) throws SQLException
    {
        // The target SQL type and the scale or length are dropped. setObject("amount", "12.5",
        // Types.DECIMAL, 2) hands the string "12.5" unchanged to setObject(String, Object), and no
        // conversion happens here.
        setObject( parameterName, x );
    }

    @Override
    public void setObject( String parameterName, Object x, int targetSqlType ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setObject( String parameterName, Object x ) throws SQLException
    {
        // The end point of every name-based setter in this class. Without an override, any named
        // parameter fails here: for a subclass named ReportCommand and the name amount, the
        // message reads "ReportCommand takes no parameter amount".
        throw new SQLFeatureNotSupportedException( getClass().getSimpleName() + " takes no parameter " + parameterName );
    }

    @Override
    public void setObject( int parameterIndex, Object x, int targetSqlType, int scaleOrLength ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setObject( int parameterIndex, Object x, int targetSqlType ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setObject( int parameterIndex, Object x ) throws SQLException
    {
        // The end point of every index-based setter in this class. No range check happens first,
        // so index 0 or -1 gets the same refusal as index 1, and the message ends with the index
        // given.
        throw new SQLFeatureNotSupportedException( getClass().getSimpleName() + " takes no parameter " + parameterIndex );
    }

    @Override
    public void setRef( int parameterIndex, Ref x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setRowId( String parameterName, RowId x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setRowId( int parameterIndex, RowId x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setSQLXML( String parameterName, SQLXML x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setSQLXML( int parameterIndex, SQLXML x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setShort( String parameterName, short x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setShort( int parameterIndex, short x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setString( String parameterName, String x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setString( int parameterIndex, String x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setTime( String parameterName, Time x, Calendar cal ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setTime( String parameterName, Time x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setTime( int parameterIndex, Time x, Calendar cal ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setTime( int parameterIndex, Time x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setTimestamp( String parameterName, Timestamp x, Calendar cal ) throws SQLException
    {
        // The Timestamp object goes on whole, fractional seconds included; only the calendar is
        // dropped.
        setObject( parameterName, x );
    }

    @Override
    public void setTimestamp( String parameterName, Timestamp x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setTimestamp( int parameterIndex, Timestamp x, Calendar cal ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setTimestamp( int parameterIndex, Timestamp x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setURL( String parameterName, URL x ) throws SQLException
    {
        setObject( parameterName, x );
    }

    @Override
    public void setURL( int parameterIndex, URL x ) throws SQLException
    {
        setObject( parameterIndex, x );
    }

    @Override
    public void setUnicodeStream( int parameterIndex, InputStream x, int length ) throws SQLException
    {
        // The length is dropped as with the other stream setters, and the bytes are passed on
        // undecoded. The subclass sees the same kind of InputStream it would get from
        // setBinaryStream.
        setObject( parameterIndex, x );
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // No getter can have read a value, so wasNull throws the out-parameter exception instead
        // of answering false.
        throw noOutParameters();
    }

}
