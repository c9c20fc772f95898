/*
 * Forwards every ResultSet call to one wrapped result set, which is held in a final field that the
 * constructor sets once and checks for null. The delegate keeps no state of its own: the cursor
 * position, the row buffer of pending updates, the warnings and the closed flag all live in the
 * wrapped set. As a result, the JDBC call order (next before a getter, moveToInsertRow before
 * insertRow, a getter before wasNull) is enforced by the wrapped set, not here. The field is
 * private, so a subclass can reach the wrapped set only through the super methods it does not
 * override.
 */
package srv;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the result sets that wrap another result set and change a part of its behaviour, e.g. act
 * after a row was written. Every method passes its arguments to the wrapped result set and returns its
 * result unchanged; a subclass overrides what it changes and calls super for the rest.
 */
public abstract class ResultSetDelegate implements ResultSet
{
    /**
     * Private and final: it never changes after construction, so every forwarded call, including
     * close, reaches the same result set, and subclasses read or write it only by calling the
     * super methods.
     */
    private final ResultSet resultSet;

    /**
     * @param resultSet the wrapped result set, not null
     */
    protected ResultSetDelegate( ResultSet resultSet )
    {
        // Rejecting null here makes a missing result set fail at construction with an
        // IllegalArgumentException, instead of as a NullPointerException on whichever forwarded
        // call comes first.
        if( resultSet == null )
        {
            throw new IllegalArgumentException( "resultSet must not be null" );
        }
        this.resultSet = resultSet;
    }

    /**
     * Moves the cursor of the wrapped set; per JDBC a negative row counts from the end, so
     * absolute(-1) goes to the last row and absolute(0) to before the first row.
     */
    @Override
    public boolean absolute( int row ) throws SQLException
    {
        return resultSet.absolute( row );
    }

    /**
     * Like the other scroll calls, this only works if the wrapped set is scrollable; on a
     * TYPE_FORWARD_ONLY set the wrapped set throws the SQLException, which passes through
     * unchanged.
     */
    @Override
    public void afterLast() throws SQLException
    {
        resultSet.afterLast();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        resultSet.beforeFirst();
    }

    /**
     * Drops the values set by the update methods on the current row of the wrapped set; no row is
     * written, so nothing reaches the database.
     */
    @Override
    public void cancelRowUpdates() throws SQLException
    {
        resultSet.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        resultSet.clearWarnings();
    }

    /**
     * Closes only the wrapped set, since the delegate holds no other resource; whether the
     * producing statement is also affected is up to the wrapped set.
     */
    @Override
    public void close() throws SQLException
    {
        resultSet.close();
    }

    /**
     * Together with insertRow and updateRow, one of the three calls that write to the database;
     * all other update methods only change the row buffer of the wrapped set.
     */
    @Override
    public void deleteRow() throws SQLException
    {
        resultSet.deleteRow();
    }

    /**
     * Labels resolve against the columns of the wrapped set, so the 1-based indexes it returns are
     * the same ones every index-based getter and updater here expects.
     */
    @Override
    public int findColumn( String columnLabel ) throws SQLException
    {
        return resultSet.findColumn( columnLabel );
    }

    @Override
    public boolean first() throws SQLException
    {
        return resultSet.first();
    }

    /**
     * All getters from here on hand back the value of the wrapped set unchanged, and each one also
     * sets what the next wasNull call reports.
     */
    @Override
    public Array getArray( String columnLabel ) throws SQLException
    {
        return resultSet.getArray( columnLabel );
    }

    @Override
    public Array getArray( int columnIndex ) throws SQLException
    {
        return resultSet.getArray( columnIndex );
    }

    @Override
    public InputStream getAsciiStream( String columnLabel ) throws SQLException
    {
        return resultSet.getAsciiStream( columnLabel );
    }

    @Override
    public InputStream getAsciiStream( int columnIndex ) throws SQLException
    {
        return resultSet.getAsciiStream( columnIndex );
    }

    /**
     * The scale variants of getBigDecimal are deprecated in JDBC but still part of the interface,
     * so they are forwarded like the rest.
     */
    @Override
    public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException
    {
        return resultSet.getBigDecimal( columnLabel, scale );
    }

    @Override
    public BigDecimal getBigDecimal( String columnLabel ) throws SQLException
    {
        return resultSet.getBigDecimal( columnLabel );
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException
    {
        return resultSet.getBigDecimal( columnIndex, scale );
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
    {
        return resultSet.getBigDecimal( columnIndex );
    }

    @Override
    public InputStream getBinaryStream( String columnLabel ) throws SQLException
    {
        return resultSet.getBinaryStream( columnLabel );
    }

    @Override
    public InputStream getBinaryStream( int columnIndex ) throws SQLException
    {
        return resultSet.getBinaryStream( columnIndex );
    }

    @Override
    public Blob getBlob( String columnLabel ) throws SQLException
    {
        return resultSet.getBlob( columnLabel );
    }

    @Override
    public Blob getBlob( int columnIndex ) throws SQLException
    {
        return resultSet.getBlob( columnIndex );
    }

    /**
     * For a SQL NULL the wrapped set returns false here, as the primitive getters return 0; only
     * wasNull tells the two apart.
     */
    @Override
    public boolean getBoolean( String columnLabel ) throws SQLException
    {
        return resultSet.getBoolean( columnLabel );
    }

    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException
    {
        return resultSet.getBoolean( columnIndex );
    }

    @Override
    public byte getByte( String columnLabel ) throws SQLException
    {
        return resultSet.getByte( columnLabel );
    }

    @Override
    public byte getByte( int columnIndex ) throws SQLException
    {
        return resultSet.getByte( columnIndex );
    }

    /**
     * The array returned is whatever the wrapped set hands out; nothing is copied here, so a
     * change to it affects what the wrapped set gave out.
     */
    @Override
    public byte[] getBytes( String columnLabel ) throws SQLException
    {
        return resultSet.getBytes( columnLabel );
    }

    @Override
    public byte[] getBytes( int columnIndex ) throws SQLException
    {
        return resultSet.getBytes( columnIndex );
    }

    @Override
    public Reader getCharacterStream( String columnLabel ) throws SQLException
    {
        return resultSet.getCharacterStream( columnLabel );
    }

    @Override
    public Reader getCharacterStream( int columnIndex ) throws SQLException
    {
        return resultSet.getCharacterStream( columnIndex );
    }

    @Override
    public Clob getClob( String columnLabel ) throws SQLException
    {
        return resultSet.getClob( columnLabel );
    }

    @Override
    public Clob getClob( int columnIndex ) throws SQLException
    {
        return resultSet.getClob( columnIndex );
    }

    /**
     * Reports the concurrency of the wrapped set; the update methods and row writes only succeed
     * there if it is CONCUR_UPDATABLE, and a read-only set throws on them.
     */
    @Override
    public int getConcurrency() throws SQLException
    {
        return resultSet.getConcurrency();
    }

    @Override
    public String getCursorName() throws SQLException
    {
        return resultSet.getCursorName();
    }

    /**
     * With a Calendar, the wrapped set builds the date in that calendar's time zone instead of the
     * default one; the Calendar is passed on as given.
     */
    @Override
    public Date getDate( String columnLabel, Calendar cal ) throws SQLException
    {
        return resultSet.getDate( columnLabel, cal );
    }

    @Override
    public Date getDate( String columnLabel ) throws SQLException
    {
        return resultSet.getDate( columnLabel );
    }

    @Override
    public Date getDate( int columnIndex, Calendar cal ) throws SQLException
    {
        return resultSet.getDate( columnIndex, cal );
    }

    @Override
    public Date getDate( int columnIndex ) throws SQLException
    {
        return resultSet.getDate( columnIndex );
    }

    @Override
    public double getDouble( String columnLabel ) throws SQLException
    {
        return resultSet.getDouble( columnLabel );
    }

    @Override
    public double getDouble( int columnIndex ) throws SQLException
    {
        return resultSet.getDouble( columnIndex );
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return resultSet.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return resultSet.getFetchSize();
    }

    @Override
    public float getFloat( String columnLabel ) throws SQLException
    {
        return resultSet.getFloat( columnLabel );
    }

    @Override
    public float getFloat( int columnIndex ) throws SQLException
    {
        return resultSet.getFloat( columnIndex );
    }

    /**
     * Holdability, type, concurrency and fetch settings are all read from the wrapped set, so a
     * delegate reports exactly what the underlying driver chose.
     */
    @Override
    public int getHoldability() throws SQLException
    {
        return resultSet.getHoldability();
    }

    @Override
    public int getInt( String columnLabel ) throws SQLException
    {
        return resultSet.getInt( columnLabel );
    }

    @Override
    public int getInt( int columnIndex ) throws SQLException
    {
        return resultSet.getInt( columnIndex );
    }

    @Override
    public long getLong( String columnLabel ) throws SQLException
    {
        return resultSet.getLong( columnLabel );
    }

    @Override
    public long getLong( int columnIndex ) throws SQLException
    {
        return resultSet.getLong( columnIndex );
    }

    /**
     * The metadata describes the columns of the wrapped set; a subclass that changes what a getter
     * returns does not change the column type or label reported here.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return resultSet.getMetaData();
    }

    @Override
    public Reader getNCharacterStream( String columnLabel ) throws SQLException
    {
        return resultSet.getNCharacterStream( columnLabel );
    }

    @Override
    public Reader getNCharacterStream( int columnIndex ) throws SQLException
    {
        return resultSet.getNCharacterStream( columnIndex );
    }

    @Override
    public NClob getNClob( String columnLabel ) throws SQLException
    {
        return resultSet.getNClob( columnLabel );
    }

    @Override
    public NClob getNClob( int columnIndex ) throws SQLException
    {
        return resultSet.getNClob( columnIndex );
    }

    @Override
    public String getNString( String columnLabel ) throws SQLException
    {
        return resultSet.getNString( columnLabel );
    }

    @Override
    public String getNString( int columnIndex ) throws SQLException
    {
        return resultSet.getNString( columnIndex );
    }

    /**
     * The typed getObject lets the wrapped set convert to the requested class; an unsupported
     * class raises the SQLException of the wrapped set.
     */
    @Override
    public <T> T getObject( String columnLabel, Class<T> type ) throws SQLException
    {
        return resultSet.getObject( columnLabel, type );
    }

    /**
     * The type map is passed on as given; with a null or empty map the wrapped set's own defaults
     * for user-defined types apply.
     */
    @Override
    public Object getObject( String columnLabel, Map<String, Class<?>> map ) throws SQLException
    {
        return resultSet.getObject( columnLabel, map );
    }

    @Override
    public Object getObject( String columnLabel ) throws SQLException
    {
        return resultSet.getObject( columnLabel );
    }

    @Override
    public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException
    {
        return resultSet.getObject( columnIndex, type );
    }

    @Override
    public Object getObject( int columnIndex, Map<String, Class<?>> map ) throws SQLException
    {
        return resultSet.getObject( columnIndex, map );
    }

    /**
     * This is the getter a caller copying whole rows typically uses, so a subclass that changes
     * column values must override it as well as the typed getters to be seen consistently.
     */
    @Override
    public Object getObject( int columnIndex ) throws SQLException
    {
        return resultSet.getObject( columnIndex );
    }

    @Override
    public Ref getRef( String columnLabel ) throws SQLException
    {
        return resultSet.getRef( columnLabel );
    }

    @Override
    public Ref getRef( int columnIndex ) throws SQLException
    {
        return resultSet.getRef( columnIndex );
    }

    @Override
    public RowId getRowId( String columnLabel ) throws SQLException
    {
        return resultSet.getRowId( columnLabel );
    }

    @Override
    public RowId getRowId( int columnIndex ) throws SQLException
    {
        return resultSet.getRowId( columnIndex );
    }

    /**
     * Returns 0 when the wrapped set has no current row, e.g. before the first row, after the last
     * row or on the insert row.
     */
    @Override
    public int getRow() throws SQLException
    {
        return resultSet.getRow();
    }

    @Override
    public SQLXML getSQLXML( String columnLabel ) throws SQLException
    {
        return resultSet.getSQLXML( columnLabel );
    }

    @Override
    public SQLXML getSQLXML( int columnIndex ) throws SQLException
    {
        return resultSet.getSQLXML( columnIndex );
    }

    @Override
    public short getShort( String columnLabel ) throws SQLException
    {
        return resultSet.getShort( columnLabel );
    }

    @Override
    public short getShort( int columnIndex ) throws SQLException
    {
        return resultSet.getShort( columnIndex );
    }

    /**
     * Returns the statement that produced the wrapped set, so a caller gets that statement and not
     * whatever object handed out this delegate.
     */
    @Override
    public Statement getStatement() throws SQLException
    {
        return resultSet.getStatement();
    }

    @Override
    public String getString( String columnLabel ) throws SQLException
    {
        return resultSet.getString( columnLabel );
    }

    @Override
    public String getString( int columnIndex ) throws SQLException
    {
        return resultSet.getString( columnIndex );
    }

    @Override
    public Time getTime( String columnLabel, Calendar cal ) throws SQLException
    {
        return resultSet.getTime( columnLabel, cal );
    }

    @Override
    public Time getTime( String columnLabel ) throws SQLException
    {
        return resultSet.getTime( columnLabel );
    }

    @Override
    public Time getTime( int columnIndex, Calendar cal ) throws SQLException
    {
        return resultSet.getTime( columnIndex, cal );
    }

    @Override
    public Time getTime( int columnIndex ) throws SQLException
    {
        return resultSet.getTime( columnIndex );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException
    {
        return resultSet.getTimestamp( columnLabel, cal );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel ) throws SQLException
    {
        return resultSet.getTimestamp( columnLabel );
    }

    @Override
    public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException
    {
        return resultSet.getTimestamp( columnIndex, cal );
    }

    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException
    {
        return resultSet.getTimestamp( columnIndex );
    }

    /**
     * The type decides which cursor moves are allowed: TYPE_FORWARD_ONLY permits next only, and
     * absolute, relative, previous, first and last then throw in the wrapped set.
     */
    @Override
    public int getType() throws SQLException
    {
        return resultSet.getType();
    }

    @Override
    public URL getURL( String columnLabel ) throws SQLException
    {
        return resultSet.getURL( columnLabel );
    }

    @Override
    public URL getURL( int columnIndex ) throws SQLException
    {
        return resultSet.getURL( columnIndex );
    }

    /**
     * Deprecated in JDBC, but still required by the interface, so it is forwarded unchanged.
     */
    @Override
    public InputStream getUnicodeStream( String columnLabel ) throws SQLException
    {
        return resultSet.getUnicodeStream( columnLabel );
    }

    @Override
    public InputStream getUnicodeStream( int columnIndex ) throws SQLException
    {
        return resultSet.getUnicodeStream( columnIndex );
    }

    /**
     * The warning chain belongs to the wrapped set; clearWarnings above empties that same chain,
     * so after it this returns null until a new warning arises.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return resultSet.getWarnings();
    }

    /**
     * Only valid while the wrapped set is on its insert row, i.e. after moveToInsertRow and the
     * update calls for the new values; otherwise the wrapped set throws.
     */
    @Override
    public void insertRow() throws SQLException
    {
        resultSet.insertRow();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        return resultSet.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        return resultSet.isBeforeFirst();
    }

    /**
     * Reflects the wrapped set only: after close on this delegate it is true, and it is equally
     * true if the wrapped set was closed by other means.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        return resultSet.isClosed();
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        return resultSet.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException
    {
        return resultSet.isLast();
    }

    /**
     * Answers for the wrapped set only; the type of this delegate itself is not checked here, and
     * unwrap below likewise returns what the wrapped set unwraps to.
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        return resultSet.isWrapperFor( iface );
    }

    @Override
    public boolean last() throws SQLException
    {
        return resultSet.last();
    }

    /**
     * Returns from the insert row to the row that was current before moveToInsertRow; on a normal
     * row the wrapped set ignores it.
     */
    @Override
    public void moveToCurrentRow() throws SQLException
    {
        resultSet.moveToCurrentRow();
    }

    /**
     * Switches the wrapped set to its insert row; the update calls that follow fill a new row
     * until insertRow writes it or moveToCurrentRow leaves it.
     */
    @Override
    public void moveToInsertRow() throws SQLException
    {
        resultSet.moveToInsertRow();
    }

    /**
     * Returns false once the cursor passes the last row; an empty wrapped set returns false on the
     * first call.
     */
    @Override
    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    /**
     * Moving before the first row returns false; on a forward-only wrapped set the call throws
     * instead.
     */
    @Override
    public boolean previous() throws SQLException
    {
        return resultSet.previous();
    }

    @Override
    public void refreshRow() throws SQLException
    {
        resultSet.refreshRow();
    }

    /**
     * A count of 0 keeps the cursor where it is, a negative count moves it back; e.g. relative(-2)
     * from row 5 goes to row 3.
     */
    @Override
    public boolean relative( int rows ) throws SQLException
    {
        return resultSet.relative( rows );
    }

    /**
     * Whether deleted, inserted or updated rows are detected at all depends on the wrapped set's
     * driver; many return false here in every case.
     */
    @Override
    public boolean rowDeleted() throws SQLException
    {
        return resultSet.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        return resultSet.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        return resultSet.rowUpdated();
    }

    /**
     * Only a hint to the wrapped set's driver; FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN are
     * the allowed values, others throw.
     */
    @Override
    public void setFetchDirection( int direction ) throws SQLException
    {
        resultSet.setFetchDirection( direction );
    }

    /**
     * Also a hint: 0 lets the driver choose the number of rows it fetches per round trip, and a
     * negative value throws in the wrapped set.
     */
    @Override
    public void setFetchSize( int rows ) throws SQLException
    {
        resultSet.setFetchSize( rows );
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        return resultSet.unwrap( iface );
    }

    /**
     * From here on the update methods change only the row buffer of the wrapped set; nothing
     * reaches the database until updateRow or insertRow runs.
     */
    @Override
    public void updateArray( String columnLabel, Array x ) throws SQLException
    {
        resultSet.updateArray( columnLabel, x );
    }

    @Override
    public void updateArray( int columnIndex, Array x ) throws SQLException
    {
        resultSet.updateArray( columnIndex, x );
    }

    /**
     * Each stream method has int, long and no-length forms, all forwarded separately, so a
     * subclass that intercepts writes to a column must override each form it needs.
     */
    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException
    {
        resultSet.updateAsciiStream( columnLabel, x, length );
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, long length ) throws SQLException
    {
        resultSet.updateAsciiStream( columnLabel, x, length );
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x ) throws SQLException
    {
        resultSet.updateAsciiStream( columnLabel, x );
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException
    {
        resultSet.updateAsciiStream( columnIndex, x, length );
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, long length ) throws SQLException
    {
        resultSet.updateAsciiStream( columnIndex, x, length );
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x ) throws SQLException
    {
        resultSet.updateAsciiStream( columnIndex, x );
    }

    @Override
    public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException
    {
        resultSet.updateBigDecimal( columnLabel, x );
    }

    @Override
    public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException
    {
        resultSet.updateBigDecimal( columnIndex, x );
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException
    {
        resultSet.updateBinaryStream( columnLabel, x, length );
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, long length ) throws SQLException
    {
        resultSet.updateBinaryStream( columnLabel, x, length );
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x ) throws SQLException
    {
        resultSet.updateBinaryStream( columnLabel, x );
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException
    {
        resultSet.updateBinaryStream( columnIndex, x, length );
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, long length ) throws SQLException
    {
        resultSet.updateBinaryStream( columnIndex, x, length );
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x ) throws SQLException
    {
        resultSet.updateBinaryStream( columnIndex, x );
    }

    /**
     * The stream is read by the wrapped set, possibly only when the row is written, so the caller
     * must keep it open until updateRow or insertRow has returned.
     */
    @Override
    public void updateBlob( String columnLabel, InputStream x, long length ) throws SQLException
    {
        resultSet.updateBlob( columnLabel, x, length );
    }

    @Override
    public void updateBlob( String columnLabel, InputStream x ) throws SQLException
    {
        resultSet.updateBlob( columnLabel, x );
    }

    @Override
    public void updateBlob( String columnLabel, Blob x ) throws SQLException
    {
        resultSet.updateBlob( columnLabel, x );
    }

    @Override
    public void updateBlob( int columnIndex, InputStream x, long length ) throws SQLException
    {
        resultSet.updateBlob( columnIndex, x, length );
    }

    @Override
    public void updateBlob( int columnIndex, InputStream x ) throws SQLException
    {
        resultSet.updateBlob( columnIndex, x );
    }

    @Override
    public void updateBlob( int columnIndex, Blob x ) throws SQLException
    {
        resultSet.updateBlob( columnIndex, x );
    }

    /**
     * Like the other primitive updaters, this cannot express SQL NULL; updateNull below is the way
     * to set a column to NULL.
     */
    @Override
    public void updateBoolean( String columnLabel, boolean x ) throws SQLException
    {
        resultSet.updateBoolean( columnLabel, x );
    }

    @Override
    public void updateBoolean( int columnIndex, boolean x ) throws SQLException
    {
        resultSet.updateBoolean( columnIndex, x );
    }

    @Override
    public void updateByte( String columnLabel, byte x ) throws SQLException
    {
        resultSet.updateByte( columnLabel, x );
    }

    @Override
    public void updateByte( int columnIndex, byte x ) throws SQLException
    {
        resultSet.updateByte( columnIndex, x );
    }

    @Override
    public void updateBytes( String columnLabel, byte[] x ) throws SQLException
    {
        resultSet.updateBytes( columnLabel, x );
    }

    @Override
    public void updateBytes( int columnIndex, byte[] x ) throws SQLException
    {
        resultSet.updateBytes( columnIndex, x );
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader x, int length ) throws SQLException
    {
        resultSet.updateCharacterStream( columnLabel, x, length );
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader x, long length ) throws SQLException
    {
        resultSet.updateCharacterStream( columnLabel, x, length );
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader x ) throws SQLException
    {
        resultSet.updateCharacterStream( columnLabel, x );
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, int length ) throws SQLException
    {
        resultSet.updateCharacterStream( columnIndex, x, length );
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, long length ) throws SQLException
    {
        resultSet.updateCharacterStream( columnIndex, x, length );
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x ) throws SQLException
    {
        resultSet.updateCharacterStream( columnIndex, x );
    }

    @Override
    public void updateClob( String columnLabel, Reader x, long length ) throws SQLException
    {
        resultSet.updateClob( columnLabel, x, length );
    }

    @Override
    public void updateClob( String columnLabel, Reader x ) throws SQLException
    {
        resultSet.updateClob( columnLabel, x );
    }

    @Override
    public void updateClob( String columnLabel, Clob x ) throws SQLException
    {
        resultSet.updateClob( columnLabel, x );
    }

    @Override
    public void updateClob( int columnIndex, Reader x, long length ) throws SQLException
    {
        resultSet.updateClob( columnIndex, x, length );
    }

    @Override
    public void updateClob( int columnIndex, Reader x ) throws SQLException
    {
        resultSet.updateClob( columnIndex, x );
    }

    @Override
    public void updateClob( int columnIndex, Clob x ) throws SQLException
    {
        resultSet.updateClob( columnIndex, x );
    }

    @Override
    public void updateDate( String columnLabel, Date x ) throws SQLException
    {
        resultSet.updateDate( columnLabel, x );
    }

    @Override
    public void updateDate( int columnIndex, Date x ) throws SQLException
    {
        resultSet.updateDate( columnIndex, x );
    }

    @Override
    public void updateDouble( String columnLabel, double x ) throws SQLException
    {
        resultSet.updateDouble( columnLabel, x );
    }

    @Override
    public void updateDouble( int columnIndex, double x ) throws SQLException
    {
        resultSet.updateDouble( columnIndex, x );
    }

    @Override
    public void updateFloat( String columnLabel, float x ) throws SQLException
    {
        resultSet.updateFloat( columnLabel, x );
    }

    @Override
    public void updateFloat( int columnIndex, float x ) throws SQLException
    {
        resultSet.updateFloat( columnIndex, x );
    }

    @Override
    public void updateInt( String columnLabel, int x ) throws SQLException
    {
        resultSet.updateInt( columnLabel, x );
    }

    @Override
    public void updateInt( int columnIndex, int x ) throws SQLException
    {
        resultSet.updateInt( columnIndex, x );
    }

    @Override
    public void updateLong( String columnLabel, long x ) throws SQLException
    {
        resultSet.updateLong( columnLabel, x );
    }

    @Override
    public void updateLong( int columnIndex, long x ) throws SQLException
    {
        resultSet.updateLong( columnIndex, x );
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader x, long length ) throws SQLException
    {
        resultSet.updateNCharacterStream( columnLabel, x, length );
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader x ) throws SQLException
    {
        resultSet.updateNCharacterStream( columnLabel, x );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x, long length ) throws SQLException
    {
        resultSet.updateNCharacterStream( columnIndex, x, length );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x ) throws SQLException
    {
        resultSet.updateNCharacterStream( columnIndex, x );
    }

    @Override
    public void updateNClob( String columnLabel, Reader x, long length ) throws SQLException
    {
        resultSet.updateNClob( columnLabel, x, length );
    }

    @Override
    public void updateNClob( String columnLabel, Reader x ) throws SQLException
    {
        resultSet.updateNClob( columnLabel, x );
    }

    @Override
    public void updateNClob( String columnLabel, NClob x ) throws SQLException
    {
        resultSet.updateNClob( columnLabel, x );
    }

    @Override
    public void updateNClob( int columnIndex, Reader x, long length ) throws SQLException
    {
        resultSet.updateNClob( columnIndex, x, length );
    }

    @Override
    public void updateNClob( int columnIndex, Reader x ) throws SQLException
    {
        resultSet.updateNClob( columnIndex, x );
    }

    @Override
    public void updateNClob( int columnIndex, NClob x ) throws SQLException
    {
        resultSet.updateNClob( columnIndex, x );
    }

    @Override
    public void updateNString( String columnLabel, String x ) throws SQLException
    {
        resultSet.updateNString( columnLabel, x );
    }

    @Override
    public void updateNString( int columnIndex, String x ) throws SQLException
    {
        resultSet.updateNString( columnIndex, x );
    }

    /**
     * Sets the column to SQL NULL in the row buffer of the wrapped set; as with the other updates
     * it is written by updateRow or insertRow.
     */
    @Override
    public void updateNull( String columnLabel ) throws SQLException
    {
        resultSet.updateNull( columnLabel );
    }

    @Override
    public void updateNull( int columnIndex ) throws SQLException
    {
        resultSet.updateNull( columnIndex );
    }

    /**
     * Per JDBC the extra int is the scale for decimal values and the length for stream or reader
     * values; other types ignore it.
     */
    @Override
    public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException
    {
        resultSet.updateObject( columnLabel, x, scaleOrLength );
    }

    @Override
    public void updateObject( String columnLabel, Object x ) throws SQLException
    {
        resultSet.updateObject( columnLabel, x );
    }

    @Override
    public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException
    {
        resultSet.updateObject( columnIndex, x, scaleOrLength );
    }

    /**
     * The wrapped set chooses the SQL type from the Java type of x; a type it cannot map raises
     * its SQLException.
     */
    @Override
    public void updateObject( int columnIndex, Object x ) throws SQLException
    {
        resultSet.updateObject( columnIndex, x );
    }

    @Override
    public void updateRef( String columnLabel, Ref x ) throws SQLException
    {
        resultSet.updateRef( columnLabel, x );
    }

    @Override
    public void updateRef( int columnIndex, Ref x ) throws SQLException
    {
        resultSet.updateRef( columnIndex, x );
    }

    @Override
    public void updateRowId( String columnLabel, RowId x ) throws SQLException
    {
        resultSet.updateRowId( columnLabel, x );
    }

    @Override
    public void updateRowId( int columnIndex, RowId x ) throws SQLException
    {
        resultSet.updateRowId( columnIndex, x );
    }

    /**
     * Writes the buffered changes of the current row; it throws in the wrapped set when the cursor
     * is on the insert row, where insertRow must be used.
     */
    @Override
    public void updateRow() throws SQLException
    {
        resultSet.updateRow();
    }

    @Override
    public void updateSQLXML( String columnLabel, SQLXML x ) throws SQLException
    {
        resultSet.updateSQLXML( columnLabel, x );
    }

    @Override
    public void updateSQLXML( int columnIndex, SQLXML x ) throws SQLException
    {
        resultSet.updateSQLXML( columnIndex, x );
    }

    @Override
    public void updateShort( String columnLabel, short x ) throws SQLException
    {
        resultSet.updateShort( columnLabel, x );
    }

    @Override
    public void updateShort( int columnIndex, short x ) throws SQLException
    {
        resultSet.updateShort( columnIndex, x );
    }

    /**
     * A null string goes on to the wrapped set as it is; drivers then commonly store SQL NULL, the
     * same as updateNull.
     */
    @Override
    public void updateString( String columnLabel, String x ) throws SQLException
    {
        resultSet.updateString( columnLabel, x );
    }

    @Override
    public void updateString( int columnIndex, String x ) throws SQLException
    {
        resultSet.updateString( columnIndex, x );
    }

    @Override
    public void updateTime( String columnLabel, Time x ) throws SQLException
    {
        resultSet.updateTime( columnLabel, x );
    }

    @Override
    public void updateTime( int columnIndex, Time x ) throws SQLException
    {
        resultSet.updateTime( columnIndex, x );
    }

    @Override
    public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException
    {
        resultSet.updateTimestamp( columnLabel, x );
    }

    @Override
    public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException
    {
        resultSet.updateTimestamp( columnIndex, x );
    }

    /**
     * Refers to the last getter the wrapped set executed; if a subclass returns a value without
     * calling a wrapped getter, this still reports on the wrapped set's previous read.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        return resultSet.wasNull();
    }
}
