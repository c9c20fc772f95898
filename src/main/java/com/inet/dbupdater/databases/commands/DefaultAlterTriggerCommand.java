/*
 * Drops a trigger and, for an alter, returns a create command fed the same node, so the trigger is
 * rebuilt. The drop names the trigger by the node's source name as resolved through dbInfo, which
 * requires the stored node to be an ISchemaNode. addDataset must run before getSqlStatement or
 * execute, because both read that stored node.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Drop and create a trigger
 *
 */
public class DefaultAlterTriggerCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;

    private Node element;

    /**
     * @param dbInfo
     *
     */
    public DefaultAlterTriggerCommand( DatabaseInfos dbInfo ) {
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
        StringBuffer buffer = new StringBuffer();
        buffer.append( "DROP TRIGGER " );
        // Uses the node's resolved source name, not a quoted name value as in the function and
        // sequence drops.
        buffer.append( ( (ISchemaNode)element ).getSourceName( dbInfo ) );
        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
        this.element = element;

        // The create command gets the node itself; actions other than alter add no follow-up.
        if( action == ICommandFactory.COMMAND_TYPE.alter ) {
            IComposedCommand command = dbInfo.getCommandFactory()
                .getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.trigger, null, null, null );
            return IComposedCommand.createCommandList( command, element, ICommandFactory.COMMAND_TYPE.create );
        }
        return null;
    }

}
