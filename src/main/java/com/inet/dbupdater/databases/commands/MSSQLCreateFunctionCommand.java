/*
 * Runs a function's stored SQL text unchanged in the createroutines phase. addDataset only records
 * the node, so it must be called before getSqlStatement or execute, which would otherwise find a
 * null element. accepts always returns false, so this command never claims a node itself.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

public class MSSQLCreateFunctionCommand implements IFunctionProcCommand
{

    private final DatabaseInfos dbInfo;

    private Node element;

    /**
     * @param dbInfo DatabaseInfos
     */
    public MSSQLCreateFunctionCommand( DatabaseInfos dbInfo )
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
        return IDatabaseCommand.TIME.createroutines;
    }

    @Override
    public String getSqlStatement()
    {
        // Content is taken from the node, then its diff target, then its diff source, and empty
        // text counts as missing. If every source is missing, the result is null or an empty
        // string.
        String content = element.getContent();
        if( content == null || content.length() == 0 )
        {
            content = element.getDiffTarget() == null ? null : element.getDiffTarget().getContent();
        }
        if( (content == null || content.length() == 0) && element.getDiffSource() != null )
        {
            content = element.getDiffSource().getContent();
        }
        return content;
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
        // No follow-up commands are produced.
        return null;
    }

}
