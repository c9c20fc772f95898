/*
 * Drops a view and, for an alter, returns a create command so the view is rebuilt with its new
 * definition. The drop takes its name from the node's diff source. The create gets the diff
 * target, or the node itself when there is no diff target. addDataset stores the node and must run
 * before getSqlStatement or execute.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Drop and create a view
 *
 */
public class DefaultAlterViewCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;

    private Node element;

    /**
     * @param dbInfo
     *
     */
    public DefaultAlterViewCommand( DatabaseInfos dbInfo ) {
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
        buffer.append( "DROP VIEW " );
        // The diff source supplies the name and must be an ISchemaNode.
        buffer.append( ( (ISchemaNode)element.getDiffSource() ).getSourceName( dbInfo ) );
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

        if( action == ICommandFactory.COMMAND_TYPE.alter ) {
            IComposedCommand command = dbInfo.getCommandFactory()
                .getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.view, null, null, null );
            // When there is no diff target, the stored node itself is passed to the create
            // command.
            return IComposedCommand.createCommandList( command,
                element.getDiffTarget() != null ? element.getDiffTarget() : element,
                ICommandFactory.COMMAND_TYPE.create );
        }
        // Actions other than alter produce only the drop.
        return null;
    }

}
