/*
 * Builds one SQL Server style "ALTER TABLE <table> ADD <column> ..." statement for a single new
 * column. The constructor fixes the "ALTER TABLE" prefix from the table node's source name.
 * accepts takes only a create action on a column node while no column is set yet. addDataset then
 * renders the column fragment, which must happen before execute sends prefix plus fragment as an
 * update. The command runs in the addstructure phase.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

public class MSSQLAddColumnCommand implements ITableCommand {

    private final String prefix;

    private DatabaseInfos dbInfo;

    private final Node name;

    /**
     * Holds the " ADD ..." fragment; it stays null until addDataset runs, and that null check in
     * accepts limits each command to one column.
     */
    private String column;

    private DefaultCommandSyntax syntax;

    public MSSQLAddColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.name = tableName;
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        this.prefix = "ALTER TABLE " + ((ISchemaNode)tableName).getSourceName( dbInfo );
    }

    @Override
    public int execute() throws SQLException {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public String getSqlStatement() {
        return prefix + column;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        if( action == ICommandFactory.COMMAND_TYPE.create && element != null && element.getName() == NodeFactory.TAG.column && column == null ) {
            return true;
        }
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        AttributeMap<String> attributes = element.getAttributeMap();
        // Both column name and data type are required; a missing one throws rather than producing
        // a partial statement.
        if( !attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.column_name ) ) {
            throw new SQLException( "Cannot create an empty column in table '" + name + "'" );
        }
        if( !attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.data_type ) ) {
            throw new SQLException( "Cannot create a table colum in table '" + name + "' without a data type" );
        }
        StringBuilder b = new StringBuilder();
        b.append( " ADD " );
        b.append( dbInfo.getQuoteIdentiferIfNeeded( attributes.get( IDatabaseInfos.COLUMN_PARAM.column_name ).toString() ) ).append( " " );
        
        // Counts as identity only when the attribute equals the string "true"; identity columns
        // never get a DEFAULT clause below.
        boolean identity = attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.isautoincrement ) && "true".equals( attributes.get( IDatabaseInfos.COLUMN_PARAM.isautoincrement ) );
        
        b.append( syntax.getTypeString( element ) ).append( " " );
        if( attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.isnotnullable ) ) {
            String nullableValue = attributes.get( IDatabaseInfos.COLUMN_PARAM.isnotnullable ).toString();
            if( "true".equals( nullableValue ) ) {
                b.append( "NOT NULL " );
            }
        }
        // Example: name "qty", isnotnullable "true" and default "5" give " ADD qty <type> NOT NULL
        // DEFAULT <quoted 5> ".
        String defaultValue = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_def );
        if( !identity && defaultValue != null && defaultValue.trim().length() > 0 ) {
            // data_type is parsed as an int type code, so a non-numeric value throws
            // NumberFormatException; getQuotedValue gets this code with the default value.
            int type = Integer.parseInt( attributes.get( IDatabaseInfos.COLUMN_PARAM.data_type ) );
            String string = dbInfo.getQuotedValue( defaultValue.toString(), type );
            b.append( "DEFAULT " ).append( string ).append( " " );
        }
        column = b.toString();
        // No follow-up commands; createCommandList ignores a null result.
        return null;
    }

    @Override
    public TIME getEvaluationTime() {
        return TIME.addstructure;
    }

}
