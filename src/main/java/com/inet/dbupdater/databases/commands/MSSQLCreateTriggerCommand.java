/*
 * Runs a trigger node's content unchanged in the createtriggers phase. addDataset only stores the
 * node, so it must be called before getSqlStatement or execute. accepts always returns false.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

public class MSSQLCreateTriggerCommand implements ITriggerCommand
{

    private final DatabaseInfos dbInfo;

    private Node element;

    /**
     * @param dbInfo DatabaseInfos
     */
    public MSSQLCreateTriggerCommand( DatabaseInfos dbInfo )
    {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.createtriggers;
    }

    @Override
    public String getSqlStatement()
    {
        // There is no fallback to diff nodes, so null or empty content is passed on as it is.
        return element.getContent();
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        this.element = element;
        return null;
    }

}
