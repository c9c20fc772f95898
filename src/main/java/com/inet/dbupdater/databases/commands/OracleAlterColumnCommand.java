/*
 * Produces an Oracle ALTER TABLE ... MODIFY statement for a changed column node. addDataset builds
 * the statement from whichever column attributes are present and hands it to addCommand, which
 * keeps the first statement in firstSQL; execute later runs only that statement. When the column
 * becomes LONGVARCHAR and the node has a diff target, extra commands are returned first that move
 * the data through a temporary column. addDataset must therefore run before execute, or nothing is
 * executed.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Alters a column of an Oracle table with ALTER TABLE ... MODIFY.
 */
public class OracleAlterColumnCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    /**
     * The table node; it is used as the container for generated sub-commands and in the
     * unnamed-column error message.
     */
    private final Node name;

    private DefaultCommandSyntax syntax;

    /**
     * Computed once from the table's source name, so every statement built by this instance
     * targets the same table.
     */
    private final String prefix;

    /**
     * Stays null until addDataset has built a statement.
     */
    private String firstSQL;

    private String tabName;

    public OracleAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.name = tableName;
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        this.tabName = ( (ISchemaNode)tableName ).getSourceName( dbInfo );
        prefix = "ALTER TABLE " + tabName + " ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        String sqlStatement = getSqlStatement();
        // With no statement built, 1 is returned and the database is not touched.
        if( firstSQL != null ) {
            return dbInfo.getDBConnection().executeUpdate( sqlStatement );
        }
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        return firstSQL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        if( action != COMMAND_TYPE.alter ) {
            return false;
        }
        TAG type = element.getName();
        if( type == TAG.column ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TIME getEvaluationTime() {
        return TIME.alterstructure;
    }

    /**
     * The first statement is owned by this command and run by execute. Any later one is wrapped in
     * a preset command at alterstructure and appended to the list that goes back to the caller.
     */
    private void addCommand( List<IComposedCommand> commands, String command ) {
        if( firstSQL == null ) {
            this.firstSQL = command;
        } else {
            commands.add( dbInfo.getCommandFactory().getPresetCommand( command, true, TIME.alterstructure, false, true ) );
        }
    }

    /**
     * Creates the commands that copy the column data over a temporary column when the type changes to a long one.
     */
    private List<IComposedCommand> createCommandsForChangeToLong( Node element ) throws SQLException {
        List<IComposedCommand> commands = new ArrayList<>();

        AttributeMap<String> attributes = element.getAttributeMap();

        ICommandFactory factory = dbInfo.getCommandFactory();

        Node diffTarget = element.getDiffTarget();
        Node diffSource = element.getDiffSource();

        String colName = attributes.get( COLUMN_PARAM.column_name );
        // For a column DESCR the temporary column is DESCRTEMP.
        String colNameTemp = colName + "TEMP";

        String targetName = diffTarget.getParameter( COLUMN_PARAM.column_name.name() );
        // The original source name is kept so it can be restored after the commands are built.
        String sourceName = diffSource.getParameter( COLUMN_PARAM.column_name.name() );

        // Change the column_name temporary to the later used name
        diffSource.readParameter( COLUMN_PARAM.column_name.name(), colNameTemp );

        // The diff source now carries the temporary name, so this add-column command creates
        // DESCRTEMP with the old column's definition at addstructure.
        IComposedCommand createColCommand = factory.getCommand( COMMAND_TYPE.alter, TAG.column, TIME.addstructure, name, colNameTemp );
        createColCommand.addDataset( diffSource, COMMAND_TYPE.alter );
        commands.add( createColCommand );

        // These first save the old values into the temporary column and then clear the original,
        // both at dropreferences. At copydata the values are written back into the target column
        // name.
        commands.add( factory.getPresetCommand( "UPDATE " + tabName + " SET " + colNameTemp + "=" + colName, true, TIME.dropreferences, false, true ) );
        commands.add( factory.getPresetCommand( "UPDATE " + tabName + " SET " + colName + " = NULL", true, TIME.dropreferences, false, true ) );
        commands.add( factory.getPresetCommand( "UPDATE " + tabName + " SET " + targetName + "=" + colNameTemp, true, TIME.copydata, false, true ) );
        // The original column is removed at dropstructure, using the diff source as a remove
        // dataset.
        IComposedCommand dropColumnCommand = factory.getCommand( COMMAND_TYPE.alter, TAG.column, TIME.dropstructure, name, colName );
        dropColumnCommand.addDataset( element.getDiffSource(), COMMAND_TYPE.remove );
        commands.add( dropColumnCommand );

        // Puts back the source column name that was overwritten above.
        diffSource.readParameter( COLUMN_PARAM.column_name.name(), sourceName );

        return commands;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        AttributeMap<String> attributes = element.getAttributeMap();
        String name = attributes.get( COLUMN_PARAM.column_name );

        String type = attributes.get( COLUMN_PARAM.data_type );

        List<IComposedCommand> commands = new ArrayList<>();

        // An unnamed column cannot be addressed in MODIFY, so it fails fast with
        // IllegalStateException.
        if( name == null ) {
            throw new IllegalStateException( "Cannot alter an unnamed column in table '" + this.name + "'" );
        }

        // we need to run special SQL statements for changes to a LONGVARCHAR column
        if( type != null ) {
            try {
                // data_type holds a java.sql.Types code as text; "-1" is LONGVARCHAR. Non-numeric
                // values skip the special handling.
                int typeInt = Integer.parseInt( type );
                if( typeInt == Types.LONGVARCHAR ) {
                    if( element.getDiffTarget() != null ) {
                        commands.addAll( createCommandsForChangeToLong( element ) );
                    }
                }
            } catch( NumberFormatException e ) {
                // Nothing to do
            }
        }

        StringBuilder b = new StringBuilder();
        b.append( prefix ).append( "MODIFY " ).append( dbInfo.getQuote( name ) );

        String size = attributes.get( COLUMN_PARAM.column_size );
        String dec_digits = attributes.get( COLUMN_PARAM.decimal_digits );
        String autoinc = attributes.get( COLUMN_PARAM.isautoincrement );
        String typename = attributes.get( COLUMN_PARAM.type_name );

        // The type clause is written only if at least one of the five type-related attributes is
        // present. The diff target is preferred so that the full new type is printed, falling back
        // to the node itself.
        if( size != null || type != null || dec_digits != null || autoinc != null || typename != null ) {
            Node target = element.getDiffTarget();
            if( target == null ) {
                target = element;
            }

            b.append( " " ).append( syntax.getTypeString( target ) );
        }

        String defValue = attributes.get( COLUMN_PARAM.column_def );

        if( defValue != null ) {

            // The type code comes from getRecentValue rather than the attribute map, so a default
            // can be quoted even when the type did not change.
            String typeString = element.getRecentValue( COLUMN_PARAM.data_type.name() );

            int typeInt = Integer.parseInt( typeString.toString() );
            String defaultValue = attributes.get( COLUMN_PARAM.column_def );
            // The marker "#removed#" drops an explicit default. A column that is not marked
            // not-nullable gets DEFAULT NULL; otherwise dbInfo supplies a default for the type
            // code.
            if( "#removed#".equals( defaultValue ) ) {
                if( !"true".equalsIgnoreCase( element.getRecentValue( COLUMN_PARAM.isnotnullable.name() ) ) ) {
                    b.append( " DEFAULT NULL" );
                } else {
                    b.append( " DEFAULT " + dbInfo.getDefaultStringByType( typeInt ) );
                }
            } else {
                b.append( defValue == null ? "" : " DEFAULT " + dbInfo.getQuotedValue( defaultValue, typeInt ) );
            }
        }

        String notNullable = attributes.get( COLUMN_PARAM.isnotnullable );
        if( notNullable != null ) {
            // Any value other than "false" produces NOT NULL; for example "true" gives NOT NULL
            // and "false" gives NULL.
            b.append( notNullable == null || notNullable.equals( "false" ) ? " NULL" : " NOT NULL" );

        }
        addCommand( commands, b.toString() );

        // Returns null rather than an empty list when only the MODIFY statement was produced.
        return commands.size() > 0 ? commands : null;
    }

}
