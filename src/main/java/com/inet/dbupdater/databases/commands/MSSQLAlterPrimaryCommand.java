/*
 * Drops a primary key constraint by name in the alterstructure phase and returns a follow-up
 * command that adds the key again. addDataset is the only place the statement is built, so it must
 * run before getSqlStatement or execute; until then the statement is null. accepts takes alter
 * actions on index nodes flagged as primary keys, and MSSQLAlterIndexCommand takes the other index
 * nodes.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

public class MSSQLAlterPrimaryCommand implements ITableCommand
{

    private DatabaseInfos dbInfo;

    private final Node name;

    private String statement;

    /**
     * Tabelle, Index entfernen
     */
    public MSSQLAlterPrimaryCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        // The syntax argument is not kept, because ALTER TABLE ... DROP CONSTRAINT needs none of
        // the index-drop syntax settings.
        this.name = tableName;
        this.dbInfo = dbInfo;
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime()
    {
        return IDatabaseCommand.TIME.alterstructure;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
    {
        // The constraint name is the quoted index_name parameter. For example, a table node T with
        // index_name PK_T gives "ALTER TABLE <source name of T> DROP CONSTRAINT <quoted PK_T>".
        statement =
            "ALTER TABLE " + ((ISchemaNode)name).getSourceName(dbInfo) + " DROP CONSTRAINT "
                + dbInfo.getQuote( element.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() ) );
        // Passing "PRIMARY" as the name makes MSSQLCommandFactory return MSSQLAddPrimaryCommand
        // for an alter in the addreferences phase, so the dropped key is created again there.
        IComposedCommand command =
            dbInfo.getCommandFactory().getCommand( action, NodeFactory.TAG.index, IDatabaseCommand.TIME.addreferences,
                                                   name, "PRIMARY" );
        return IComposedCommand.createCommandList( command, element, action );
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        // Only alter actions on index nodes whose isprimarykey parameter is exactly "true" are
        // accepted, the other indexes go to the index variant.
        if( action == ICommandFactory.COMMAND_TYPE.alter && element != null && element.getName() == NodeFactory.TAG.index
            && "true".equals( element.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) )
        {
            return true;
        }
        return false;
    }

    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public String getSqlStatement()
    {
        return statement;
    }

}
