/*
 * Turns a procedure node into a job structure: one create or alter command from the target
 * connection's command factory, followed by the sub-commands that this command returns when the
 * node is passed to its addDataset. The command type is fixed at construction by state_new.
 * createCommands returns null when the node has no value for its first key parameter, or when
 * addDataset throws SQLException, which is logged first.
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

/**
 * Command to create or alter a procedure
 */
public class JobCreateProcedure implements IJob {

    /**
     * Selects the command type: 0 gives create and any other value gives alter.
     */
    private final int state_new;

    /**
     * @param state_new database state of node to process
     */
    public JobCreateProcedure( int state_new ) {
        this.state_new = state_new;
    }

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        if( model.getName() != NodeFactory.TAG.procedure ) {
            throw new IllegalArgumentException( "The " + JobCreateProcedure.class.getSimpleName() + " can be used only for procedures!" );
        }
        JobStructure commands = new JobStructure();
        // A missing value for the first key parameter ends the job with null rather than an empty
        // structure.
        String name = model.getParameter( model.getKeyParamNames()[0] );
        if( name == null ) {
            return null;
        }
        ICommandFactory.COMMAND_TYPE command_type = state_new == 0 ? ICommandFactory.COMMAND_TYPE.create : ICommandFactory.COMMAND_TYPE.alter;
        IComposedCommand command = targetCon.getCommandFactory().getCommand( command_type, NodeFactory.TAG.procedure, null, model, null );
        // Unlike the function job, the main command is added before addDataset runs. Even so, a
        // SQLException still discards the whole structure, because null is returned.
        commands.add( command );
        try {
            commands.addCommands( command.addDataset( model, command_type ) );
        } catch( SQLException e ) {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Job create / alter procedure failed" );
            logger.error( e );
            return null;
        }
        return commands;
    }
}
