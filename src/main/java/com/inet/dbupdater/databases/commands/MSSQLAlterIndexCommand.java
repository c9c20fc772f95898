package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Rebuilds an index that is not a primary key by dropping it by name during the alter phase. It hands
 * back a follow-up command that creates it again.
 */
public class MSSQLAlterIndexCommand implements ITableCommand
{

    private DatabaseInfos dbInfo;

    private final Node name;

    private String statement;

    private final DefaultCommandSyntax syntax;

    /**
     * Tabelle, Index entfernen
     */
    public MSSQLAlterIndexCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        this.syntax = syntax;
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
        String refName = IDatabaseInfos.INDEX_PARAM.index_name.toString();
        // Reset on each call, so the statement only ever holds the DROP for the latest element.
        statement = "";

        // This yields "DROP INDEX <table>.<quoted index>" with the MSSQL syntax, where the index
        // is qualified by its table.
        statement +=
            " DROP " + syntax.getDropNameOnDropIndex() + " " + ((ISchemaNode)name).getSourceName(dbInfo) + "."
                + dbInfo.getQuote( element.getParameter( refName ) );
        // The re-create runs later at addreferences, after the drop at alterstructure, so the
        // index is absent only between the two phases.
        IComposedCommand command =
            dbInfo.getCommandFactory().getCommand( action, NodeFactory.TAG.index, IDatabaseCommand.TIME.addreferences,
                                                   name, refName );
        return IComposedCommand.createCommandList( command, element, action );
    }

    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
    {
        // Only alter actions on index nodes whose isprimarykey parameter is not exactly "true" are
        // accepted. A null element is rejected.
        if( action == ICommandFactory.COMMAND_TYPE.alter && element != null && element.getName() == NodeFactory.TAG.index )
        {
            if( !"true".equals( element.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) )
            {
                return true;
            }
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
