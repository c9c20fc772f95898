/*
 * Takes a snapshot of a JDBC result set's column metadata so it can still be served after the
 * source result set is gone. The constructor reads every attribute of every column once into a
 * private holder per column, kept in column order. Each getter then maps the 1-based JDBC column
 * index to list position column - 1 and returns the stored value. Nothing changes after
 * construction, so one instance can be shared by every result set built from the same query.
 */
package srv.orderlistcache;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CachedResultSetMetaData implements ResultSetMetaData {

    /**
     * One holder per column at index column - 1; its size is the column count.
     */
    private List<ColumnMetaData> columnMeta = new ArrayList<>();

    public CachedResultSetMetaData(ResultSetMetaData original) throws SQLException {
        // Copies eagerly so no later call needs the source metadata; an SQLException from the
        // source escapes the constructor and no instance is built.
        for (int i = 1; i <= original.getColumnCount(); i++) {
            ColumnMetaData meta = new ColumnMetaData();
            meta.autoIncrement = original.isAutoIncrement(i);
            meta.caseSensisitve = original.isCaseSensitive(i);
            meta.catalogName = original.getCatalogName(i);
            meta.className = original.getColumnClassName(i);
            meta.currency = original.isCurrency(i);
            meta.definitlyWritable = original.isDefinitelyWritable(i);
            meta.displaySize = original.getColumnDisplaySize(i);
            meta.label = original.getColumnLabel(i);
            meta.name = original.getColumnName(i);
            meta.nullable = original.isNullable(i);
            meta.precision = original.getPrecision(i);
            meta.readonly = original.isReadOnly(i);
            meta.scale = original.getScale(i);
            meta.schemaName = original.getSchemaName(i);
            meta.searchable = original.isSearchable(i);
            meta.signed = original.isSigned(i);
            meta.tableName = original.getTableName(i);
            meta.type = original.getColumnType(i);
            meta.typeName = original.getColumnTypeName(i);
            meta.writable = original.isWritable(i);

            // Adding in loop order keeps list position i - 1 aligned with JDBC column i.
            columnMeta.add(meta);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Reports that nothing can be unwrapped: unwrap always gives null and isWrapperFor always
        // gives false.
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public int getColumnCount() throws SQLException {
        // Equals the source's column count at construction time; an empty source gives 0.
        return columnMeta.size();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // Every getter below maps the index the same way; an index below 1 or above the column
        // count throws IndexOutOfBoundsException from the list rather than an SQLException.
        return columnMeta.get(column - 1).autoIncrement;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return columnMeta.get(column - 1).caseSensisitve;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return columnMeta.get(column - 1).searchable;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return columnMeta.get(column - 1).currency;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Holds the int code the source returned from isNullable, passed on unchanged.
        return columnMeta.get(column - 1).nullable;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return columnMeta.get(column - 1).signed;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return columnMeta.get(column - 1).displaySize;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return columnMeta.get(column - 1).label;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        // CachedResultSet's name lookups compare against this value, not against the label.
        return columnMeta.get(column - 1).name;
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return columnMeta.get(column - 1).schemaName;
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return columnMeta.get(column - 1).precision;
    }

    @Override
    public int getScale(int column) throws SQLException {
        return columnMeta.get(column - 1).scale;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return columnMeta.get(column - 1).tableName;
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return columnMeta.get(column - 1).catalogName;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // The stored java.sql.Types code; the loader checks it to read timestamp columns with
        // getTimestamp.
        return columnMeta.get(column - 1).type;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return columnMeta.get(column - 1).typeName;
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return columnMeta.get(column - 1).readonly;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return columnMeta.get(column - 1).writable;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return columnMeta.get(column - 1).definitlyWritable;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return columnMeta.get(column - 1).className;
    }

    /**
     * Plain value holder for one column; its fields are written only by the enclosing constructor
     * and read only by the getters above.
     */
    private static class ColumnMetaData {
        private String catalogName;

        private String className;

        private String label;

        private String name;

        private String typeName;

        private String schemaName;

        private String tableName;

        private int displaySize;

        private int nullable;

        private int type;

        private int precision;

        private int scale;

        private boolean autoIncrement;

        private boolean caseSensisitve;

        private boolean currency;

        private boolean definitlyWritable;

        private boolean readonly;

        private boolean searchable;

        private boolean signed;

        private boolean writable;

    }
}
