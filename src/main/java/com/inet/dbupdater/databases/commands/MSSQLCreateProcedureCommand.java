/*
 * Runs a procedure's stored SQL text unchanged in the createroutines phase. addDataset only
 * records the node, which getSqlStatement and execute need, so it must be called first. accepts
 * always returns false, so this command never claims a node itself.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

public class MSSQLCreateProcedureCommand implements IFunctionProcCommand
{

    private final DatabaseInfos dbInfo;

    private Node element;

    /**
     * @param dbInfo DatabaseInfos
     */
    public MSSQLCreateProcedureCommand( DatabaseInfos dbInfo )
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
        String content = element.getContent();
        // The node's own content is used first, then the diff target's, then the diff source's,
        // and empty text counts as missing. A node with empty content and no diff nodes yields the
        // empty string, and null content with no diff nodes yields null.
        if( ( content == null || content.length() == 0 ) && element.getDiffTarget() != null )
        {
            content = element.getDiffTarget().getContent();
        }
        if( ( content == null || content.length() == 0 ) && element.getDiffSource() != null )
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
