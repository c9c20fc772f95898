/*
 * Serves rows held in memory as a read-only JDBC result set with a forward-only cursor. A row list
 * and shared metadata are given at construction. next() moves an index through the list and may
 * stop early at a row limit, and the getters read from the current row array. Name-based getters
 * find the column by scanning the metadata. createCopy gives a fresh cursor over the same rows, so
 * one cached instance can be read by several callers.
 */
package srv.orderlistcache;

import com.inet.helpdesk.core.swing.AbstractResultSet;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class CachedResultSet extends AbstractResultSet {

    private List<Object[]> rows;

    private CachedResultSetMetaData meta;

    private Object[] currentRow;

    /**
     * Zero-based index of the current row; -1 means the cursor is before the first row.
     */
    private int row = -1;

    /**
     * Row limit used by next(); zero or a negative value lifts the limit, so only the list size
     * stops the cursor.
     */
    private int maxRows = Integer.MAX_VALUE;

    public CachedResultSet(CachedResultSetMetaData meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public boolean next() throws SQLException {
        // Stops at the end of the list or at the limit, whichever comes first; with 3 rows and
        // maxRows 2, calls move row to 0, then 1, then return false. Clearing currentRow makes
        // later getters fail instead of reading a stale row.
        if (row >= rows.size() - 1 || maxRows > 0 && row >= maxRows - 1) {
            currentRow = null;
            return false;
        }
        currentRow = rows.get(++row);
        return true;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        if (currentRow == null) {
            throw new SQLException("There is no current row");
        }
        if (columnIndex < 1 || columnIndex > currentRow.length) {
            throw new SQLException("Invalid column index: " + columnIndex);
        }
        return currentRow[columnIndex - 1];
    }

    @Override
    public int getInt(String columnName) throws SQLException {
        ResultSetMetaData metaData = getMetaData();
        int count = metaData.getColumnCount();
        // Names are matched ignoring case against getColumnName, not the label; the first match
        // wins and an unknown name falls through to the superclass.
        for (int i = 1; i <= count; i++) {
            if (columnName.equalsIgnoreCase(metaData.getColumnName(i))) {
                return ((Number)getObject(i)).intValue();
            }
        }
        return super.getInt(columnName);
    }

    @Override
    public String getString(String columnName) throws SQLException {
        ResultSetMetaData metaData = getMetaData();
        int count = metaData.getColumnCount();
        for (int i = 1; i <= count; i++) {
            if (columnName.equalsIgnoreCase(metaData.getColumnName(i))) {
                return (String)getObject(i);
            }
        }
        return super.getString(columnName);
    }

    @Override
    public Object getObject(String columnName) throws SQLException {
        ResultSetMetaData metaData = getMetaData();
        int count = metaData.getColumnCount();
        for (int i = 1; i <= count; i++) {
            if (columnName.equalsIgnoreCase(metaData.getColumnName(i))) {
                return getObject(i);
            }
        }
        return super.getObject(columnName);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return (Timestamp)currentRow[columnIndex - 1];
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return meta;
    }

    public CachedResultSet createCopy() {
        // The copy shares this row list and metadata but starts before the first row, so reading
        // it leaves this instance's cursor untouched.
        CachedResultSet copy = new CachedResultSet(meta, rows);
        copy.maxRows = maxRows;
        return copy;
    }

    public int getRowCount() {
        return rows != null ? rows.size() : 0;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

}
