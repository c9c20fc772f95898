/*
 * Handles an alter of a primary key index in two parts. It drops the index with a dialect-specific
 * statement and asks the command factory for a command that re-adds the index at the addreferences
 * phase. addDataset renders the drop SQL and returns the re-add command list, while execute runs
 * only the drop. accepts claims only alter actions on index nodes flagged as primary key, so other
 * index changes are handled elsewhere.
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
 * Execute an alter index command by dropping and recreating the index
 */
public class DefaultAlterIndexCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    /**
     * Holds the table node that the index belongs to.
     */
    private final Node name;
    private String statement;
    private final DefaultCommandSyntax syntax;

    public DefaultAlterIndexCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
        this.syntax = syntax;
        this.name = tableName;
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.dbupdater.databases.commands.IDatabaseCommand#getEvaluationTime()
     */
    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        return IDatabaseCommand.TIME.alterstructure;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        // Parameter key of the index name. It reads the name to drop and is also handed to the
        // factory for the re-add command.
        String refName = IDatabaseInfos.INDEX_PARAM.index_name.toString();
        statement = "";
        // With the table prefix the result reads ALTER TABLE <table> DROP <keyword> <quoted index
        // name>; without it, only the DROP clause is kept.
        if( syntax.useTableNameOnDropIndex() ) {
            statement = "ALTER TABLE " + ( (ISchemaNode)name ).getSourceName( dbInfo );
        }
        statement += " DROP " + syntax.getDropNameOnDropIndex() + " " + dbInfo.getQuote( element.getParameter( refName ) );

        IComposedCommand command = dbInfo.getCommandFactory()
            .getCommand( action, NodeFactory.TAG.index, IDatabaseCommand.TIME.addreferences, name, refName );
        // The re-add command is built from the same element and action that produced the drop.
        return IComposedCommand.createCommandList( command, element, action );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        if( action == ICommandFactory.COMMAND_TYPE.alter && element != null && element.getName() == NodeFactory.TAG.index ) {
            if( "true".equals( element.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        // Sends only the drop; the re-add is the separate command returned from addDataset.
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        return statement;
    }

}
