/*
 * Builds one ALTER TABLE statement that drops a column, an index, a primary key or a foreign key
 * reference from the table node given at construction, and runs it on the database connection. The
 * first addDataset call fixes the element kind and name and renders the SQL. After that, accepts
 * matches only further nodes of the same kind and name; before it, accepts takes any column, index
 * or reference node. The evaluation time follows the fixed kind, so column drops and index or
 * reference drops are scheduled at different phases.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Drop a column, index or reference of a table.
 */
public class DefaultAlterDropCommand implements IComposedCommand {

    private DatabaseInfos dbInfo;
    private final Node tableName;

    /**
     * Kind and name of the dropped element. Both stay null until addDataset runs, and both narrow
     * what accepts matches.
     */
    private NodeFactory.TAG type;
    private String name;
    private String statement;
    private final DefaultCommandSyntax syntax;

    protected DefaultAlterDropCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.syntax = syntax;
        this.tableName = tableName;
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        if( ( element == null ) ) {
            return false;
        }
        NodeFactory.TAG localType = element.getName();
        // Before any dataset is added, only column, index and reference nodes qualify; afterwards
        // the kind must equal the recorded one.
        if( type == null ) {
            if( localType != NodeFactory.TAG.column && localType != NodeFactory.TAG.index && localType != NodeFactory.TAG.reference ) {
                return false;
            }
        } else {
            if( type != localType ) {
                return false;
            }
        }
        // A null recorded name, for example when the element had no name parameter, matches any
        // name of the recorded kind.
        if( name != null && !name.equals( getNameFromNode( element ) ) ) {
            return false;
        }
        return true;
    }

    /**
     * @param element
     * @return the name of the column, index or reference, or null for other nodes
     */
    private String getNameFromNode( Node element ) {
        NodeFactory.TAG localType = element.getName();
        if( localType == NodeFactory.TAG.column ) {
            return element.getParameter( IDatabaseInfos.COLUMN_PARAM.column_name.toString() );
        } else if( localType == NodeFactory.TAG.index ) {
            return element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.toString() );
        } else if( localType == NodeFactory.TAG.reference ) {
            return element.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.toString() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        // Only the first dataset produces SQL; later calls keep the existing statement and return
        // no follow-up commands.
        if( statement != null ) {
            return null;
        }
        String tabName = ( (ISchemaNode)tableName ).getSourceName( dbInfo );
        type = element.getName();
        name = getNameFromNode( element );
        if( type == NodeFactory.TAG.column ) {
            statement = "ALTER TABLE " + tabName + " DROP COLUMN " + dbInfo.getQuote( name );
        }
        if( type == NodeFactory.TAG.index ) {
            // A primary key is dropped through its table rather than by name, so the index name is
            // not used in this branch.
            if( "true"
                .equals( element.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) ) {
                statement = "ALTER TABLE " + tabName + " DROP PRIMARY KEY";
            } else {
                statement = "";
                // When the dialect names the table, the statement reads ALTER TABLE <table> DROP
                // INDEX <quoted name>; otherwise it starts directly with the DROP INDEX clause.
                if( syntax.useTableNameOnDropIndex() ) {
                    statement = "ALTER TABLE " + tabName;
                }
                statement += " DROP INDEX " + dbInfo.getQuote( name );
            }
        }
        if( type == NodeFactory.TAG.reference ) {
            // The keyword between DROP and the quoted name comes from the syntax object. A
            // reference fk1 on table T gives ALTER TABLE T DROP <keyword> followed by the quoted
            // fk1.
            statement = "ALTER TABLE " + tabName + " DROP " + syntax.getDropNameOnDropForeignKey() + " " +
                dbInfo.getQuote( name );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        try {
            return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
        } catch( SQLException e ) {
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        // Columns drop at the dropstructure phase. Indexes, references and a command that has no
        // dataset yet all fall to dropreferences.
        return type == NodeFactory.TAG.column ? IDatabaseCommand.TIME.dropstructure : IDatabaseCommand.TIME.dropreferences;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        return statement;
    }

}
