/*
 * Turns a function node into a job structure: one create or alter command from the target
 * connection's command factory, followed by the sub-commands that this command returns when the
 * node is passed to its addDataset. The command type is fixed at construction by state_new.
 * createCommands returns null instead of a structure when the node has no value for its first key
 * parameter, or when addDataset throws SQLException, which is logged first.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * Command to create or alter a function
 */
public class JobCreateFunction implements IJob {

    /**
     * Selects the command type: 0 gives create and any other value gives alter, for example 1
     * yields alter.
     */
    private final int state_new;

    /**
     * @param state_new database state of node to process
     */
    public JobCreateFunction( int state_new ) {
        this.state_new = state_new;
    }

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        if( model.getName() != NodeFactory.TAG.function ) {
            throw new IllegalArgumentException( "The " + JobCreateFunction.class.getSimpleName() + " can be used only for functions!" );
        }
        JobStructure commands = new JobStructure();
        // The first key parameter is taken as the node's name. If it has no value, the job
        // produces nothing and returns null, not an empty structure.
        String name = model.getParameter( model.getKeyParamNames()[0] );
        if( name == null ) {
            return null;
        }
        ICommandFactory.COMMAND_TYPE command_type = state_new == 0 ? ICommandFactory.COMMAND_TYPE.create : ICommandFactory.COMMAND_TYPE.alter;
        IComposedCommand command = targetCon.getCommandFactory().getCommand( command_type, NodeFactory.TAG.function, null, model, null );
        try {
            // addDataset runs before anything is added to the structure, so a SQLException leaves
            // nothing half-built; the structure is discarded and null is returned.
            List<IComposedCommand> subCommands = command.addDataset( model, command_type );
            commands.add( command );
            commands.addCommands( subCommands );
        } catch( SQLException e ) {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Job create / alter function failed" );
            logger.error( e );
            return null;
        }
        return commands;
    }
}
