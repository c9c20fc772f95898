/*
 * Chooses Oracle-specific commands from the action, node tag, phase and name, and passes every
 * other combination to the default factory. The constructor installs OracleCommandSyntax, which
 * the column and drop commands receive through getSyntax. An index named exactly "PRIMARY" is
 * routed to the primary-key command only for alter at addstructure or addreferences.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

/**
 * Factory for Oracle with all specific commands
 */
public class OracleCommandFactory extends DefaultCommandFactory {

    private DatabaseInfos dbInfo;

    /**
     * Creates the factory and sets the Oracle syntax.
     */
    public OracleCommandFactory( DatabaseInfos dbInfo ) {
        super( dbInfo );
        this.dbInfo = dbInfo;
        setSyntax( new OracleCommandSyntax( dbInfo ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IComposedCommand getCommand( COMMAND_TYPE action, TAG type, TIME purpose, Node containerNode, String name ) {
        if( action == COMMAND_TYPE.create ) {
            if( type == TAG.database ) {
                return new OracleCreateDatabaseCommand( dbInfo, containerNode );
            }
            if( type == TAG.function ) {
                return new OracleCreateFunctionCommand( dbInfo );
            }
            if( type == TAG.trigger ) {
                return new OracleCreateTriggerCommand( dbInfo );
            }
            // A create for an index named exactly "PRIMARY" falls through to the default factory;
            // the comparison is case-sensitive.
            if( type == TAG.index && ( name == null || !name.equals( "PRIMARY" ) ) ) {
                return new OracleCreateIndexCommand( dbInfo, containerNode );
            }
        }
        if( action == COMMAND_TYPE.alter ) {
            if( type == TAG.column ) {
                // Column alters at any phase other than addstructure or alterstructure go to the
                // default factory.
                if( purpose == TIME.addstructure ) {
                    return new OracleAddColumnCommand( dbInfo, getSyntax(), containerNode );
                }
                if( purpose == TIME.alterstructure ) {
                    return new OracleAlterColumnCommand( dbInfo, getSyntax(), containerNode );
                }
            }
            if( type == TAG.index ) {
                // Non-primary indexes use OracleCreateIndexCommand, which may also add a unique
                // constraint.
                if( purpose == TIME.addstructure || purpose == TIME.addreferences ) {
                    if( name != null && name.equals( "PRIMARY" ) ) {
                        return new OracleAddPrimaryCommand( dbInfo, containerNode );
                    }
                    return new OracleCreateIndexCommand( dbInfo, containerNode );
                }
                // Both drop phases use the same command, which adds the constraint drop for unique
                // indexes.
                if( purpose == TIME.dropreferences || purpose == TIME.dropstructure ) {
                    return new OracleAlterDropCommand( dbInfo, getSyntax(), containerNode );
                }
            }
        }
        // Every other combination is handled by the default factory.
        return super.getCommand( action, type, purpose, containerNode, name );
    }

}
