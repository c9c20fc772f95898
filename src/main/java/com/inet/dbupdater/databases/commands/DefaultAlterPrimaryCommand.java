/*
 * Handles an alter of a primary key in two parts. It drops the key with ALTER TABLE ... DROP
 * PRIMARY KEY on the table node passed in, then returns a command from the factory that re-adds it
 * at the addreferences phase. accepts takes only alter actions on index nodes whose isprimarykey
 * parameter is the string true. Unlike the index variant, the drop statement never names the
 * index, so it does not depend on the syntax object.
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
public class DefaultAlterPrimaryCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    /**
     * Holds the table node; its source name is resolved through dbInfo when the statement is
     * built.
     */
    private final Node name;
    private String statement;

    public DefaultAlterPrimaryCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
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
        statement = "ALTER TABLE " + ( (ISchemaNode)name ).getSourceName( dbInfo ) + " DROP PRIMARY KEY";

        // Fixed name passed to the factory in place of the index name parameter key.
        String refName = "PRIMARY";
        IComposedCommand command = dbInfo.getCommandFactory()
            .getCommand( action, NodeFactory.TAG.index, IDatabaseCommand.TIME.addreferences, name, refName );
        return IComposedCommand.createCommandList( command, element, action );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        if( action == ICommandFactory.COMMAND_TYPE.alter && element != null && element.getName() == NodeFactory.TAG.index
            && "true".equals( element.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        // Runs only the drop; the re-add is the separate command returned from addDataset.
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
