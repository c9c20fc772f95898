/*
 * Builds one "ALTER TABLE <table> ADD COLUMN ..." statement for a single new column node and runs
 * it on the database connection. The constructor fixes the table part of the statement. accepts
 * takes only a create action on a column node while no column clause is stored, addDataset checks
 * the node and stores that clause, and getSqlStatement and execute join prefix and clause. So
 * execute is meaningful only after addDataset has run once.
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

public class DefaultAddColumnCommand implements ITableCommand
{
    private DatabaseInfos dbInfo;

    private final Node name;

    /**
     * Column clause built by addDataset; once it is set, accepts refuses every further node, so an
     * instance adds at most one column.
     */
    private String column;

    private DefaultCommandSyntax syntax;

    private final String prefix;

    public DefaultAddColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableNode )
    {
        this.name = tableNode;
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        // Computed once; the cast requires the table node to implement ISchemaNode, otherwise a
        // ClassCastException is thrown here.
        this.prefix = "ALTER TABLE " + ((ISchemaNode)name).getSourceName( dbInfo );
    }

    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public String getSqlStatement()
    {
        // Relies on addDataset having stored the column clause before it is called.
        return prefix + column;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        if( action == ICommandFactory.COMMAND_TYPE.create && element != null && element.getName() == NodeFactory.TAG.column && column == null )
        {
            return true;
        }
        return false;
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.addstructure;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        AttributeMap<String> attributes = element.getAttributeMap();
        // Name and data type are both required; a missing one throws SQLException before anything
        // is stored, so column stays null.
        if( !attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.column_name ) )
        {
            throw new SQLException( "Cannot create an empty column in table '" + name + "'" );
        }
        if( !attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.data_type ) )
        {
            throw new SQLException(
                    "Cannot create a table colum in table '" + name + "' without a data type" );
        }
        StringBuilder b = new StringBuilder();
        b.append( " ADD COLUMN " ); // the leading blank separates it from the prefix
        b.append( dbInfo.getQuoteIdentiferIfNeeded( attributes.get( IDatabaseInfos.COLUMN_PARAM.column_name ).toString() ) )
         .append( " " );
        // Only the exact string "true" marks autoincrement; here it serves only to suppress the
        // DEFAULT clause below.
        boolean identity = attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.isautoincrement )
                && "true".equals( attributes.get( IDatabaseInfos.COLUMN_PARAM.isautoincrement ) );
        b.append( syntax.getTypeString( element ) ).append( " " );
        // NOT NULL is written only for the exact value "true"; an absent or different value writes
        // no nullability clause at all.
        if( attributes.containsKey( IDatabaseInfos.COLUMN_PARAM.isnotnullable ) )
        {
            String nullableValue = attributes.get( IDatabaseInfos.COLUMN_PARAM.isnotnullable ).toString();
            if( "true".equals( nullableValue ) )
            {
                b.append( "NOT NULL " );
            }
        }
        String defaultValue = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_def );
        // Autoincrement columns and blank defaults such as "  " get no DEFAULT; data_type must
        // parse as an int type code, otherwise NumberFormatException is thrown.
        if( !identity && defaultValue != null && defaultValue.trim().length() > 0 )
        {
            int type = Integer.parseInt( attributes.get( IDatabaseInfos.COLUMN_PARAM.data_type ) );
            String string = dbInfo.getQuotedValue( defaultValue.toString(), type );
            b.append( "DEFAULT " ).append( string ).append( " " );
        }
        // With a type string INTEGER, not nullable "true" and a quoted default 0, the clause reads
        // " ADD COLUMN age INTEGER NOT NULL DEFAULT 0 ".
        column = b.toString();
        // The column command yields no further commands.
        return null;
    }
}
