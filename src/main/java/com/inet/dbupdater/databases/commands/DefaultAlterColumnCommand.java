/*
 * Turns the changed attributes of one column node into "ALTER TABLE ... ALTER COLUMN" statements
 * for the alterstructure phase. addDataset walks the attribute map and writes one statement for
 * any type-related change, one for a default change and one for a nullability change. Through
 * addCommand the first statement becomes this command's own SQL, and each further statement is
 * wrapped as a preset command and returned. execute and getSqlStatement use only that first
 * statement, so addDataset must have run before.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DefaultAlterColumnCommand implements ITableCommand
{

    private DatabaseInfos dbInfo;

    private final Node name;

    private DefaultCommandSyntax syntax;

    private final String prefix;

    /**
     * First statement produced; later ones are returned as separate preset commands.
     */
    private String firstSQL;

    public DefaultAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        this.name = tableName;
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        // The prefix ends with a blank, so "ALTER COLUMN" follows directly.
        this.prefix = "ALTER TABLE " + ((ISchemaNode)name).getSourceName( dbInfo ) + " ";
    }

    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public String getSqlStatement()
    {
        return firstSQL;
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        // There is no check for an already stored statement; element must not be null for alter
        // actions.
        if( action != ICommandFactory.COMMAND_TYPE.alter)
        {
            return false;
        }
        NodeFactory.TAG type = element.getName();
        if( type == NodeFactory.TAG.column )
        {
            return true;
        }
        return false;
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.alterstructure;
    }

    private void addCommand( List<IComposedCommand> commands, String command )
    {
        // Which statement becomes firstSQL depends on the key order of the attribute map.
        if( firstSQL == null )
        {
            firstSQL = command;
        }
        else
        {
            // every further statement becomes a separate preset command
            commands.add(
                    dbInfo.getCommandFactory().getPresetCommand( command, true, IDatabaseCommand.TIME.alterstructure, false, true ) );
        }
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        AttributeMap<String> attributes = element.getAttributeMap();
        // This local name is the column; the table node is reached through this.name.
        String name = attributes.get( IDatabaseInfos.COLUMN_PARAM.column_name );
        List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
        if( name == null )
        {
            throw new IllegalStateException(
                    "Cannot alter an unnamed column in table '" + this.name + "'" );
        }

        boolean typeChanged = false;
        // Keys that do not match a COLUMN_PARAM constant after lower-casing are skipped silently,
        // and column_name only identifies the column.
        for( Object key : attributes.keySet() )
        {
            try
            {
                key = IDatabaseInfos.COLUMN_PARAM.valueOf( key.toString().toLowerCase() );
            }
            catch( IllegalArgumentException e )
            {
                continue;
            }

            if( key == IDatabaseInfos.COLUMN_PARAM.column_name )
            {
                continue;
            }

            String value = attributes.get( key );
            StringBuilder b = new StringBuilder();
            b.append( prefix ).append( "ALTER COLUMN " ).append( dbInfo.getQuote( name ) );

            if( key == IDatabaseInfos.COLUMN_PARAM.column_size || key == IDatabaseInfos.COLUMN_PARAM.data_type
                    || key == IDatabaseInfos.COLUMN_PARAM.decimal_digits || key == IDatabaseInfos.COLUMN_PARAM.isautoincrement
                    || key == IDatabaseInfos.COLUMN_PARAM.type_name )
            {
                // The five type-related keys yield a single statement, e.g. data_type and
                // column_size both changed give one TYPE statement.
                if( typeChanged )
                {
                    continue;
                }
                typeChanged = true;
                Node target = element.getDiffTarget();
                if( target == null )
                {
                    // no diff target, use the element itself
                    target = element;
                }
                // The type string is built from the whole target node, so it reflects the complete
                // new definition, not just one changed attribute.
                String type = syntax.getTypeString( target );
                String column = " ALTER COLUMN " + dbInfo.getQuote( name );
                // PostgreSQL has no type SERIAL or BIGSERIAL to alter to: the int or bigint column gains
                // an identity, with the NOT NULL that it needs, and the identity's sequence continues after the rows.
                boolean serial = "SERIAL".equals( type ) || "BIGSERIAL".equals( type );
                // For type BIGSERIAL and column c this gives "ALTER TABLE t ALTER COLUMN c TYPE
                // bigint, ALTER COLUMN c SET NOT NULL, ALTER COLUMN c ADD GENERATED BY DEFAULT AS
                // IDENTITY" as one statement.
                b.append( " TYPE " ).append( serial ? ( "BIGSERIAL".equals( type ) ? "bigint," : "int," ) + column + " SET NOT NULL," + column + " ADD GENERATED BY DEFAULT AS IDENTITY" : type );
                addCommand( commands, b.toString() );
                if( serial )
                {
                    // Added to the list right after the type statement, with the table's source
                    // name and column name passed to getContinueIdentity.
                    commands.add( dbInfo.getCommandFactory().getPresetCommand( dbInfo.getContinueIdentity( ((ISchemaNode)this.name).getSourceName( dbInfo ), name ),
                                    true, IDatabaseCommand.TIME.alterstructure, false, true ) );
                }
            }
            else if( key == IDatabaseInfos.COLUMN_PARAM.column_def )
            {
                // The data type comes from getRecentValue and must parse as an int, otherwise
                // NumberFormatException is thrown. A null or removed ("#removed#") default value drops the default.
                String typeString = element.getRecentValue( IDatabaseInfos.COLUMN_PARAM.data_type.name() );
                int typeInt = Integer.parseInt( typeString.toString() );
                b.append( value == null || "#removed#".equals( value ) ? " DROP DEFAULT"
                                          : " SET DEFAULT " + dbInfo.getQuotedValue(
                                        attributes.get( IDatabaseInfos.COLUMN_PARAM.column_def ),
                                        typeInt ) );
                addCommand( commands, b.toString() );
            }
            else if(key == IDatabaseInfos.COLUMN_PARAM.isnotnullable)
            {
                // Only null or the exact "false" drops NOT NULL; any other value, "FALSE"
                // included, sets it.
                b.append( value == null || value.equals( "false" ) ? " DROP NOT NULL" : " SET NOT NULL" );
                addCommand( commands, b.toString() );
            }
        }
        // Null when every statement went into firstSQL, e.g. when only the default changed.
        return commands.size() > 0 ? commands : null;
    }
}
