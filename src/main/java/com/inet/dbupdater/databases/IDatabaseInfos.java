package com.inet.dbupdater.databases;

import com.inet.dbupdater.model.Node;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provides the core database infos to other classes.
 */
public interface IDatabaseInfos
{
    /**
     * Internal names for the column meta data. The constant names are used as attribute keys, and
     * DefaultAlterColumnCommand maps lowercased keys back with valueOf, so these names must stay
     * lowercase.
     */
    public enum COLUMN_PARAM
    {
        column_name, data_type, type_name, column_size, decimal_digits, column_def, isautoincrement, isnotnullable
    }

    /**
     * Internal names for the reference meta data.
     */
    public enum REFERENCE_PARAM
    {
        key_seq, pktable_name, pkcolumn_name, fk_name, fkcolumn_name, ondelete, onupdate
    }

    /**
     * Internal names for the index meta data. DefaultAddPrimaryCommand treats an index whose
     * index_name is "PRIMARY", in any case, as the primary key.
     */
    public enum INDEX_PARAM
    {
        column_name, non_unique, index_name, ordinal_position, isprimarykey, type
    }

    /**
     * Internal names for the meta data of a function head.
     */
    public enum FUNCTION_HEAD_PARAM
    {
        name, remarks, type, schema
    }

    /**
     * Internal names for the meta data of a single function column or parameter.
     */
    public enum FUNCTION_COLUMN_PARAM
    {
        column_name, column_type, data_type, type_name, precision, scale, radix, nullable
    }

    /**
     * Internal names for the trigger meta data.
     */
    public enum TRIGGER_PARAM
    {
        name, event, table, timing, schema
    }

    /**
     * Internal names for the table meta data. name.name() is the key that BaseAlterColumnCommand
     * reads the table name from.
     */
    public enum TABLE_PARAM
    {
        name, minrows, schema
    }

    /**
     * Internal names for the view meta data.
     */
    public enum VIEW_PARAM
    {
        name, schema
    }

    /**
     * Internal names for the sequence meta data.
     */
    public enum SEQUENCE_PARAM
    {
        name, minvalue, incrementby, cache
    }

    /**
     * Internal names for the attributes of a script.
     */
    public enum SCRIPT_PARAM
    {
        executiontime, mayfail
    }

    /**
     * Internal names for the attributes of a condition.
     */
    public enum CONDITION_PARAM
    {
        expect
    }

    /**
     * Internal names for the database meta data.
     */
    public enum DATABASE_PARAM
    {
        productname, name
    }

    /**
     * Returns all non Jdbc-Keywords for the current DBMS. Those keywords will
     * be encoded if used in a query.
     * 
     * @return a comma separated String containing all the keywords which are
     *         not part of the jdbc-standard
     * @throws SQLException
     */
    public abstract String getSQLKeywords() throws SQLException;
    

    /**
     * Returns a quoted version of the given identifier if quoting is needed.
     * 
     * @param v
     *            the identifier to quote
     * @return the quoted identifier v
     * @throws SQLException
     */
    public String getQuoteIdentiferIfNeeded(String v) throws SQLException;

    /**
     * Returns the given value in a form usable in a SQL statement for the given data type.
     * 
     * @param v
     * @param dataType
     * @return String
     */
    public String getQuotedValue(String v, int dataType);
    
    /**
     * Returns v encapsulated in quotes.
     * 
     * @param v
     * @return a quoted v
     */
    public String getQuote(String v); 

    /**
     * Returns the destination data type which needs to be used for a specific source
     * data type.
     * 
     * @param type
     *            the type in the source DBMS
     * @return the type string for the destination DBMS
     */
    public abstract String getDestDataType(int type, int columnSize, int decimals,
            String defaultValue, boolean nullable)
            throws SQLException;

    /**
     * @return the keyword which is used for an autoincrement column in this
     *         DBMS
     */
    public String getIdentityString();

    /**
     * @param schema
     *            meta data of a table
     * @return true if the table is a user entry
     * @throws SQLException
     */
    public boolean isUserEntry(String schema) throws SQLException;

    /**
     * @param dataType
     * @return true if the data type is a data type for characters
     */
    public boolean isQuoteableDataType(int dataType);

    /**
     * @param dataType
     * @return the data type which is supported by this DBMS for the given data type
     */
    public int getSupportedDataType(int dataType);
    
    /**
     * @param tableName
     * @param indexName
     * @param column
     * @param schema the schema name or null if no schema search is used
     * @return true if the index is for the column and also the primary key for
     *         the table
     */
    public boolean isPrimaryKey(String tableName, String indexName, String column, String schema) throws SQLException;

    /**
     * @param table
     *            the table name in which the foreign key is defined
     * @param tableSchema
     * @param schema the target schema
     * @return the meta data for all tables which have a foreign key to this
     *         table object
     * @throws SQLException
     */
    public ResultSet getForeignKeys(String table, String tableSchema, String schema)
            throws SQLException;
    
    /**
     * @return a full qualified name prefix for the current table e.g. "public".
     */
    public String getSchemaPrefix(Node table);

    /**
     * @param sqlName
     * @return the simple name of a method for the DBMS.
     *         If there is no distinct method for the value the sqlName will be returned
     */
    public String getSimpleName(String sqlName);
    
    /**
     * @param type
     * @param name
     * @return true if type is procedure or no procedure for name exists
     * @throws SQLException
     */
    public boolean isProcedure(int type, String name) throws SQLException;

    /**
     * Returns the code name of the implementation for this database.
     * 
     * @return the database product name
     */
    public String getDBMSTypeName();

    /**
     * @param buf buffer for the name
     * @param node table or view to append the name
     */
    public void appendSchema(StringBuilder buf, Node node);

    /**
     * @return true if 'DEFAULT x' can be defined in CREATE TABLE, otherwise false
     */
    public boolean supportsDefaultInCreateTable();

    /**
     * @param token
     * @param columnSize
     * @return new token or null if the token should/can not be converted
     */
    String translateDefault( String token, int columnSize );

    public int getTypeID();
}
