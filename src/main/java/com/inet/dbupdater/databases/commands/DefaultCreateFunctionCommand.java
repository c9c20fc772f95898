/*
 * Builds a CREATE FUNCTION statement from a function node and its column children and runs it in
 * the routines phase. addDataset must be called first: it stores the node and wraps each column
 * child in a Column, and getSqlStatement reads both. Each Column renders its own name and mapped
 * type. A column with an empty name becomes the RETURNS type instead of a parameter, and the body
 * text comes from the node or, if that is empty, from its diff counterparts.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.FUNCTION_COLUMN_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This create a function
 *
 *
 */
public class DefaultCreateFunctionCommand implements IFunctionProcCommand {

    private final DatabaseInfos dbInfo;

    /**
     * Set only in addDataset; getSqlStatement and execute fail on a null node before that call.
     */
    private Node element;

    /**
     * Wrappers for the column children in the order the node returns them, which becomes the
     * parameter order.
     */
    private ArrayList<Column> cols;

    /**
     * constructor
     *
     * @param dbInfo target db
     */
    public DefaultCreateFunctionCommand( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TIME getEvaluationTime() {
        return TIME.createroutines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "CREATE FUNCTION " );
        buffer.append( dbInfo.getQuote( element.getRecentValue( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() ) ) );
        buffer.append( " (" );
        String returntyp = "";
        int count = 0;
        // Example: a column x of INTEGER and an unnamed VARCHAR column give "CREATE FUNCTION f ( x
        // INTEGER ) RETURNS VARCHAR body", with names passed through getQuote. If several columns
        // are unnamed, the last one becomes the return type.
        for( Column col : cols ) {
            // skip deleted columns
            if( col.getColNode().getState() == 2 ) {
                continue;
            }
            // getSQLSyntax must run before isReturnType, because it is what sets the flag.
            String syntax = col.getSQLSyntax();
            if( col.isReturnType() ) {
                returntyp = syntax;
            } else {
                // count tracks only parameters, so the return column never adds a comma.
                if( count > 0 ) {
                    buffer.append( ", " );
                }
                buffer.append( syntax );
                count++;
            }
        }
        buffer.append( " ) " );
        buffer.append( "RETURNS " );
        buffer.append( returntyp );
        buffer.append( " " );
        String content = element.getContent();
        // When the node's own content is empty, the body comes first from the diff target, then
        // from the diff source.
        if( ( content == null || content.length() == 0 ) && element.getDiffTarget() != null ) {
            content = element.getDiffTarget().getContent();
        }
        if( ( content == null || content.length() == 0 ) && element.getDiffSource() != null ) {
            content = element.getDiffSource().getContent();
        }
        buffer.append( content );
        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        // Never takes further nodes; each function gets its own command.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        this.element = element;
        // Rebuilt on each call, so only the latest node's columns are used.
        cols = new ArrayList<Column>();
        for( Node child : element.getChildren( NodeFactory.TAG.column ) ) {
            cols.add( new Column( child ) );
        }
        return null;
    }

    /**
     * Renders one function column as "name type", or as just "type" for the return value.
     */
    private class Column {

        private final Node colnode;

        /**
         * Set as a side effect of getSQLSyntax when the column name is empty.
         */
        private boolean isReturnType = false;

        /**
         * constructor
         *
         * @param colnode node to create SQL
         */
        public Column( Node colnode ) {
            this.colnode = colnode;
        }

        /**
         * Return the column node.
         *
         * @return the column node.
         */
        public Node getColNode() {
            return colnode;
        }

        private String getSQLSyntax() {
            StringBuffer b = new StringBuffer();

            try {
                AttributeMap<String> attributes = colnode.getAttributeMap();
                if( !attributes.containsKey( IDatabaseInfos.FUNCTION_COLUMN_PARAM.column_name ) ) {
                    // A missing name or data type is logged by the catch below rather than passed
                    // on, and the text built so far, empty here, is returned.
                    throw new SQLException( "Cannot create an empty column in function '"
                            + element.getRecentValue( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() ) + "'" );
                }
                if( !attributes.containsKey( FUNCTION_COLUMN_PARAM.data_type ) ) {
                    throw new SQLException( "Cannot create a function colum in function '"
                            + element.getRecentValue( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() )
                            + "' without a data type" );
                }

                String funcname = attributes.get( FUNCTION_COLUMN_PARAM.column_name ).toString();
                if( funcname.length() > 0 ) {
                    b.append( dbInfo.getQuote( funcname ) ).append( " " );
                } else {
                    isReturnType = true;
                }
                // Size comes from precision and scale from scale, both 0 when absent; identity is
                // always false for function columns.
                int typeInt = Integer
                        .parseInt( colnode.getRecentValue( FUNCTION_COLUMN_PARAM.data_type.name() ).toString() );
                int size = 0;
                if( attributes.containsKey( IDatabaseInfos.FUNCTION_COLUMN_PARAM.precision ) ) {
                    size = Integer
                            .parseInt( colnode.getRecentValue( FUNCTION_COLUMN_PARAM.precision.name() ).toString() );
                }
                int scale = 0;
                if( attributes.containsKey( IDatabaseInfos.FUNCTION_COLUMN_PARAM.scale ) ) {
                    scale = Integer.parseInt( colnode.getRecentValue( FUNCTION_COLUMN_PARAM.scale.name() ).toString() );
                }
                String originalName = colnode.getRecentValue( FUNCTION_COLUMN_PARAM.type_name.name() );
                boolean identity = false;
                String destDataType = dbInfo.getDestDataType( typeInt, size, scale, originalName, identity );
                b.append( destDataType );

            } catch( SQLException e ) {
                // Errors are only logged, so the statement is still assembled with whatever text
                // this column produced.
                LogManager.getLogger( "DB Updater" ).error( e );
            }

            return b.toString();
        }

        /**
         * @return whether this column is a return type of the function. If {@code TRUE} a return type ("RETURNS [Type
         *         sql statement]") must be added instead of a ("[Name] [Type sql statement]").
         */
        public boolean isReturnType() {
            return isReturnType;
        }
    }
}
