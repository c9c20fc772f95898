/*
 * Drops a database function by name. For an alter, it also hands back a create command for the
 * changed definition, so the function is rebuilt from scratch. The drop statement is rendered on
 * demand from the node stored by addDataset, so addDataset must run before getSqlStatement or
 * execute.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Drop and create a function
 *
 */
public class DefaultAlterFunctionCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;

    /**
     * Node given to addDataset; its recent name value names the function to drop.
     */
    private Node element;

    /**
     * @param dbInfo
     *
     */
    public DefaultAlterFunctionCommand( DatabaseInfos dbInfo ) {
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
    public IDatabaseCommand.TIME getEvaluationTime() {
        return IDatabaseCommand.TIME.init;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        StringBuilder buffer = new StringBuilder();
        buffer.append( "DROP FUNCTION " );
        // The schema prefix for the node, if there is one, goes before the quoted function name.
        dbInfo.appendSchema( buffer, element );
        buffer.append( dbInfo.getQuote( element.getRecentValue( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() ) ) );
        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        // Never merges further nodes into this command.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        this.element = element;

        // Only an alter yields a follow-up: a create command fed the diff target, which is the new
        // version of the function. Other actions return null and leave just the drop.
        if( action == ICommandFactory.COMMAND_TYPE.alter ) {
            IComposedCommand command = dbInfo.getCommandFactory()
                .getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.function, null, null, null );
            return IComposedCommand.createCommandList( command, element.getDiffTarget(),
                ICommandFactory.COMMAND_TYPE.create );
        }
        return null;
    }

}
