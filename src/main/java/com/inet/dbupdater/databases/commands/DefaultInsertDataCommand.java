package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Builds one "INSERT INTO t (c1, c2) VALUES (v1, v2);" statement for a data set of a table, with
 * the values written as SQL literals of the target database. The columns are added one by one with
 * the column meta data as DBReader reads it (COLUMN_NAME, DATA_TYPE, ...).
 */
public class DefaultInsertDataCommand implements IDatabaseCommand
{
    private final DatabaseInfos dbInfo;

    private final String        table;

    private final StringBuilder columns = new StringBuilder();

    private final StringBuilder values  = new StringBuilder();

    /**
     * constructor
     *
     * @param dbInfo target db
     * @param tableName the name of the table
     * @throws SQLException if the quoting of the name fails
     */
    public DefaultInsertDataCommand( DatabaseInfos dbInfo, String tableName ) throws SQLException
    {
        this.dbInfo = dbInfo;
        this.table = dbInfo.getQuoteIdentiferIfNeeded( tableName );
    }

    /**
     * Adds a column and its value to the statement.
     *
     * @param column the column meta data, at least COLUMN_NAME and DATA_TYPE
     * @param value the value, null for SQL NULL
     * @throws SQLException if the quoting of the name fails
     */
    public void addColumn( AttributeMap<String> column, Object value ) throws SQLException
    {
        if( columns.length() > 0 )
        {
            columns.append( ", " );
            values.append( ", " );
        }
        columns.append( dbInfo.getQuoteIdentiferIfNeeded( column.get( "COLUMN_NAME" ) ) );
        values.append( toLiteral( value, Integer.parseInt( column.get( "DATA_TYPE" ) ) ) );
    }

    /**
     * Writes a value as SQL literal: numbers and booleans as they are, binary data as hex literal,
     * everything else (text, dates, times) as quoted string.
     */
    private String toLiteral( Object value, int dataType )
    {
        if( value == null )
        {
            return "NULL";
        }
        if( value instanceof byte[] )
        {
            StringBuilder hex = new StringBuilder( "X'" );
            for( byte b : (byte[])value )
            {
                hex.append( String.format( "%02X", b & 0xFF ) );
            }
            return hex.append( '\'' ).toString();
        }
        if( dbInfo.isQuoteableDataType( dataType ) )
        {
            return dbInfo.getQuotedValue( value.toString(), dataType );
        }
        if( value instanceof Number || value instanceof Boolean )
        {
            return value.toString();
        }
        return dbInfo.getQuotedValue( value.toString(), Types.VARCHAR );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( "INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement()
    {
        return "INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ");";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TIME getEvaluationTime()
    {
        return TIME.createdata;
    }
}
