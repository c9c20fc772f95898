/*
 * Drops a stored procedure by name. For an alter, it returns a create command for the diff target,
 * so the procedure is recreated with its new definition. The drop SQL is built on demand from the
 * node saved in addDataset, so addDataset must run before getSqlStatement and execute.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Drop and create a procedure
 *
 */
public class DefaultAlterProcedureCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;

    /**
     * Set by addDataset and read each time the statement is rendered.
     */
    private Node element;

    /**
     * @param dbInfo
     *
     */
    public DefaultAlterProcedureCommand( DatabaseInfos dbInfo ) {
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
        buffer.append( "DROP PROCEDURE " );
        // The name comes from the function head name parameter and, unlike the function drop,
        // carries no schema prefix.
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

        // An alter returns the create command for the new version; any other action adds nothing
        // beyond this drop.
        if( action == ICommandFactory.COMMAND_TYPE.alter ) {
            IComposedCommand command = dbInfo.getCommandFactory()
                .getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.procedure, null, null, null );
            return IComposedCommand.createCommandList( command, element.getDiffTarget(),
                ICommandFactory.COMMAND_TYPE.create );
        }
        return null;
    }

}
