/*
 * Turns an alter of a foreign key reference into two factory commands fed the same element. One
 * runs at the dropreferences phase and one at the addreferences phase, and both are keyed to the
 * table node and the quoted referenced table. addDataset returns the pair. This command sends no
 * SQL itself, and execute reports 1 without touching the connection. getRefTableName exposes the
 * referenced table, with the owning table's schema prefix, once addDataset has run.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Alter a reference by recreating it.
 */
public class DefaultAlterReferenceCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    /**
     * Table node that owns the reference.
     */
    private final Node name;

    private String statement;
    private String refTableName;

    public DefaultAlterReferenceCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName ) {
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
        // Quoted name of the primary key table that the reference points to; null until addDataset
        // runs.
        refTableName = dbInfo.getQuote( element.getParameter( IDatabaseInfos.REFERENCE_PARAM.pktable_name.toString() ) );
        IComposedCommand dropCommand = dbInfo.getCommandFactory()
            .getCommand( action, NodeFactory.TAG.reference, IDatabaseCommand.TIME.dropreferences, name, refTableName );
        List<IComposedCommand> commands = IComposedCommand.createCommandList( dropCommand, element, action );
        IComposedCommand addCommand = dbInfo.getCommandFactory()
            .getCommand( action, NodeFactory.TAG.reference, IDatabaseCommand.TIME.addreferences, name, refTableName );
        // The add commands are appended after the drop commands, so the returned list keeps the
        // drop before the re-add.
        IComposedCommand.addToList( commands, IComposedCommand.createCommandList( addCommand, element, action ) );
        return commands;
    }

    public String getRefTableName() {
        if( refTableName != null ) {
            // The schema prefix comes from the owning table node, not from the reference.
            return dbInfo.getSchemaPrefix( name ) + refTableName;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
        // Any alter of a reference node is taken, whatever its name.
        if( action == ICommandFactory.COMMAND_TYPE.alter && element != null && element.getName() == NodeFactory.TAG.reference ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        return statement;
    }

}
