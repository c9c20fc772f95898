/*
 * Picks the MSSQL-specific command for an action, node type and phase, and falls back to the
 * default factory for every combination not matched here. The constructor installs
 * MSSQLCommandSyntax, and the alter commands built here receive it through getSyntax(). For index
 * nodes, the name "PRIMARY" selects the primary-key variants and any other name selects the
 * ordinary index commands.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

public class MSSQLCommandFactory extends DefaultCommandFactory
{

    private DatabaseInfos dbInfo;

    /**
     * @param dbInfo
     */
    public MSSQLCommandFactory( DatabaseInfos dbInfo )
    {
        super( dbInfo );
        this.dbInfo = dbInfo;
        // This must come after super so that getSyntax() hands the MSSQL drop-index rules to the
        // column, index and drop commands created below.
        setSyntax( new MSSQLCommandSyntax( dbInfo ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IComposedCommand getCommand( ICommandFactory.COMMAND_TYPE action, NodeFactory.TAG type, IDatabaseCommand.TIME purpose,
                                        Node containerNode, String name )
    {
        // On create, triggers, views, functions, procedures, databases and indexes get MSSQL
        // commands, and any other type reaches super.
        if( action == ICommandFactory.COMMAND_TYPE.create )
        {
            if( type == NodeFactory.TAG.trigger )
            {
                return new MSSQLCreateTriggerCommand( dbInfo );
            }
            if( type == NodeFactory.TAG.view )
            {
                return new MSSQLCreateViewCommand( dbInfo );
            }
            if( type == NodeFactory.TAG.function )
            {
                return new MSSQLCreateFunctionCommand( dbInfo );
            }
            if( type == NodeFactory.TAG.procedure )
            {
                return new MSSQLCreateProcedureCommand( dbInfo );
            }
            if( type == NodeFactory.TAG.database )
            {
                return new MSSQLCreateDatabaseCommand( dbInfo, containerNode );
            }
            if( type == NodeFactory.TAG.index )
            {
                // The comparison with "PRIMARY" is case-sensitive. A null or other name gives the
                // plain index command with containerNode as its table, whereas the primary variant
                // receives no container node.
                if( name != null && name.equals( "PRIMARY" ) )
                {
                    return new MSSQLCreatePrimaryIndexCommand( dbInfo );
                }
                return new MSSQLCreateIndexCommand( dbInfo, containerNode );
            }
        }
        if( action == ICommandFactory.COMMAND_TYPE.alter )
        {
            // Column alters are split by phase. Any other phase matches no branch and ends in the
            // default factory.
            if( type == NodeFactory.TAG.column )
            {
                if( purpose == IDatabaseCommand.TIME.addstructure )
                {
                    return new MSSQLAddColumnCommand( dbInfo, getSyntax(), containerNode );
                }
                else if( purpose == IDatabaseCommand.TIME.alterstructure )
                {
                    return new MSSQLAlterColumnCommand( dbInfo, getSyntax(), containerNode );
                }
                else if( purpose == IDatabaseCommand.TIME.dropstructure )
                {
                    return new MSSQLAlterDropCommand( dbInfo, getSyntax(), containerNode );
                }
            }
            // References are handled here only in the two drop phases.
            if( type == NodeFactory.TAG.reference
                && ( purpose == IDatabaseCommand.TIME.dropstructure || purpose == IDatabaseCommand.TIME.dropreferences ) )
            {
                return new MSSQLAlterDropCommand( dbInfo, getSyntax(), containerNode );
            }
            if( type == NodeFactory.TAG.index )
            {
                // A primary key is added only in addreferences or addstructure with the exact name
                // "PRIMARY". Another name in those phases matches none of the later branches and
                // goes to super.
                if( ( purpose == IDatabaseCommand.TIME.addreferences || purpose == IDatabaseCommand.TIME.addstructure )
                    && name != null && name.equals( "PRIMARY" ) )
                {
                    return new MSSQLAddPrimaryCommand( dbInfo, containerNode );
                }
                else if( purpose == IDatabaseCommand.TIME.alterstructure
                         || purpose == IDatabaseCommand.TIME.alterreferences )
                {
                    // The alter phases split by name, which mirrors the accepts checks of the two
                    // alter commands.
                    if( name != null && name.equals( "PRIMARY" ) )
                    {
                        return new MSSQLAlterPrimaryCommand( dbInfo, getSyntax(), containerNode );
                    }
                    else
                    {
                        return new MSSQLAlterIndexCommand( dbInfo, getSyntax(), containerNode );
                    }
                }
                else if( purpose == IDatabaseCommand.TIME.dropstructure
                         || purpose == IDatabaseCommand.TIME.dropreferences )
                {
                    return new MSSQLAlterDropCommand( dbInfo, getSyntax(), containerNode );
                }
            }
        }
        // This is the fallback for every action, type and phase not matched above.
        return super.getCommand( action, type, purpose, containerNode, name );
    }

}
