/*
 * Turns a view node into a job structure: one create or alter command from the target connection's
 * command factory, followed by the sub-commands that this command returns when the node is passed
 * to its addDataset. The command type is fixed at construction by state_new. createCommands
 * returns null when the node has no value for its first key parameter, or when addDataset throws
 * SQLException. If addDataset returns null, the structure holds only the main command.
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
 * Command to create or alter a view
 */
public class JobCreateView implements IJob {

    /**
     * Selects the command type: 0 gives create and any other value gives alter.
     */
    private final int state_new;

    /**
     * @param state_new database state of node to process
     */
    public JobCreateView( int state_new ) {
        this.state_new = state_new;
    }

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        if( model.getName() != NodeFactory.TAG.view ) {
            throw new IllegalArgumentException( "The " + JobCreateView.class.getSimpleName() + " can be used only for views!" );
        }
        JobStructure commands = new JobStructure();
        String name = model.getParameter( model.getKeyParamNames()[0] );
        // A missing value for the first key parameter gives null rather than an empty structure.
        if( name == null ) {
            return null;
        }
        ICommandFactory.COMMAND_TYPE command_type = state_new == 0 ? ICommandFactory.COMMAND_TYPE.create : ICommandFactory.COMMAND_TYPE.alter;
        IComposedCommand command = targetCon.getCommandFactory().getCommand( command_type, NodeFactory.TAG.view, null, model, null );
        // Sub-commands are fetched first. The main command is added only after addDataset has
        // returned without throwing, and a null result adds nothing further.
        List<IComposedCommand> subCommands = null;
        try {
            subCommands = command.addDataset( model, command_type );
        } catch( SQLException e ) {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Job create / alter view failed" );
            logger.error( e );
            return null;
        }
        commands.add( command );
        if( subCommands != null ) {
            commands.addCommands( subCommands );
        }
        return commands;
    }
}
