/*
 * Maps a requested change (an action, a node tag, an execution phase, the enclosing node and a
 * name) to a new composed command object that will produce the SQL for it. Create requests pick
 * one creator per tag. Alter requests on columns, references and indexes further pick an add,
 * alter or drop variant by the phase. Table, column, reference and index commands receive the
 * shared syntax helper, so replacing it through setSyntax changes how later commands render types
 * and drop clauses. Any combination not covered yields null, which callers must handle.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

/**
 * This class returns a command for the given parameters.
 *
 *
 */
public class DefaultCommandFactory implements ICommandFactory {

    /**
     * Target database handed unchanged to every command created here.
     */
    private DatabaseInfos dbInfo;

    /**
     * Syntax helper passed by reference to the table, column, reference and index commands; a
     * subclass may swap it for a database-specific variant.
     */
    private DefaultCommandSyntax syntax;

    /**
     * constructor
     *
     * @param dbInfo target db
     */
    public DefaultCommandFactory( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
        // Defaults to the generic syntax built on the same target database.
        this.syntax = new DefaultCommandSyntax( dbInfo );
    }

    /**
     * @param syntax the syntax to set
     */
    protected void setSyntax( DefaultCommandSyntax syntax ) {
        // Only commands created after this call see the new syntax; commands created earlier keep
        // the instance they were given.
        this.syntax = syntax;
    }

    /**
     * @return the syntax
     */
    public DefaultCommandSyntax getSyntax() {
        return syntax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IComposedCommand getCommand( COMMAND_TYPE action, TAG type, TIME purpose, Node containerNode, String name ) {
        // Create requests. A tag with no branch here, such as a database node, falls past both
        // blocks and yields null.
        if( action == ICommandFactory.COMMAND_TYPE.create ) {
            if( type == TAG.table ) {
                return new DefaultCreateTableCommand( dbInfo, this.syntax, containerNode );
            } else if( type == TAG.trigger ) {
                return new DefaultCreateTriggerCommand( dbInfo );
            } else if( type == TAG.view ) {
                return new DefaultCreateViewCommand( dbInfo );
            } else if( type == TAG.procedure ) {
                return new DefaultCreateProcedureCommand( dbInfo );
            } else if( type == TAG.function ) {
                return new DefaultCreateFunctionCommand( dbInfo );
            } else if( type == TAG.sequence ) {
                return new DefaultCreateSequenceCommand( dbInfo );
            } else if( type == TAG.data ) {
                return new DefaultCreateDataCommand( dbInfo );
            } else if( type == TAG.index ) {
                String indexName = name;
                // The name decides between a primary-key and an ordinary index. The match is exact
                // and case-sensitive, so "primary" or a null name gets the ordinary index command.
                if( indexName != null && indexName.equals( "PRIMARY" ) ) {
                    return new DefaultCreatePrimaryIndexCommand( dbInfo );
                } else {
                    return new DefaultCreateIndexCommand( dbInfo, containerNode );
                }
            }
        }
        // Alter requests cover adding, changing and dropping sub-structures of an object, and the
        // purpose decides which.
        if( action == ICommandFactory.COMMAND_TYPE.alter ) {
            if( type == TAG.database ) {
                return null; // It is not possible to modify a database (except deletion or creation)
            } else if( type == TAG.table ) {
                return null; // It is not possible to modify a table (except deletion or creation)
            } else if( type == TAG.column ) {
                // Column purposes other than these three structure phases leave this branch
                // without a result and end at the final null.
                if( purpose == IDatabaseCommand.TIME.addstructure ) {
                    return new DefaultAddColumnCommand( dbInfo, this.syntax, containerNode );
                } else if( purpose == IDatabaseCommand.TIME.alterstructure ) {
                    return new DefaultAlterColumnCommand( dbInfo, this.syntax, containerNode );
                } else if( purpose == IDatabaseCommand.TIME.dropstructure ) {
                    return new DefaultAlterDropCommand( dbInfo, this.syntax, containerNode );
                }
            } else if( type == TAG.trigger ) {
                return new DefaultAlterTriggerCommand( dbInfo );
            } else if( type == TAG.view ) {
                return new DefaultAlterViewCommand( dbInfo );
            } else if( type == TAG.procedure ) {
                return new DefaultAlterProcedureCommand( dbInfo );
            } else if( type == TAG.function ) {
                return new DefaultAlterFunctionCommand( dbInfo );
            } else if( type == TAG.sequence ) {
                return new DefaultAlterSequenceCommand( dbInfo );
            } else if( type == TAG.reference ) {
                // References and indexes answer both the structure phases and the separate
                // reference phases, so the same node kinds can be handled in either pass.
                if( purpose == IDatabaseCommand.TIME.addstructure || purpose == IDatabaseCommand.TIME.addreferences ) {
                    return new DefaultAddReferenceCommand( dbInfo, this.syntax, containerNode );
                } else if( purpose == IDatabaseCommand.TIME.alterstructure
                        || purpose == IDatabaseCommand.TIME.alterreferences ) {
                    return new DefaultAlterReferenceCommand( dbInfo, this.syntax, containerNode );
                } else if( purpose == IDatabaseCommand.TIME.dropstructure
                        || purpose == IDatabaseCommand.TIME.dropreferences ) {
                    // Dropping a column, a reference or an index all use the same drop command.
                    return new DefaultAlterDropCommand( dbInfo, this.syntax, containerNode );
                }
            } else if( type == TAG.index ) {
                if( purpose == IDatabaseCommand.TIME.addstructure || purpose == IDatabaseCommand.TIME.addreferences ) {
                    String indexName = name;
                    // Same PRIMARY test as in the create branch, but here adding uses the
                    // primary-key add command and altering uses the primary-key alter command.
                    if( indexName != null && indexName.equals( "PRIMARY" ) ) {
                        return new DefaultAddPrimaryCommand( dbInfo, containerNode );
                    } else {
                        return new DefaultCreateIndexCommand( dbInfo, containerNode );
                    }
                } else if( purpose == IDatabaseCommand.TIME.alterstructure
                        || purpose == IDatabaseCommand.TIME.alterreferences ) {
                    String indexName = name;
                    if( indexName != null && indexName.equals( "PRIMARY" ) ) {
                        return new DefaultAlterPrimaryCommand( dbInfo, this.syntax, containerNode );
                    } else {
                        return new DefaultAlterIndexCommand( dbInfo, this.syntax, containerNode );
                    }
                } else if( purpose == IDatabaseCommand.TIME.dropstructure
                        || purpose == IDatabaseCommand.TIME.dropreferences ) {
                    return new DefaultAlterDropCommand( dbInfo, this.syntax, containerNode );
                }
            }
        }
        // Reached for any other action type and for any tag or purpose not matched above.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IComposedCommand getPresetCommand( String command, boolean isUpdate, TIME execTime, boolean mayFail,
            boolean distinct ) {
        // When distinct is set, the statement text itself is passed as the last argument;
        // otherwise null is passed.
        return new DefaultSimpleCommand( command, dbInfo, isUpdate, execTime, mayFail, distinct ? command : null );
    }

}
