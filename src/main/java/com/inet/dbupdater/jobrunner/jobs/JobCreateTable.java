/*
 * Builds the commands that create a table from a table node. It makes a single create command,
 * then passes every child node of the table, one after another, to that command's addDataset and
 * appends the returned sub-commands. There is no alter variant and no state parameter. null is
 * returned when the node has no value for its first key parameter, or when any child's addDataset
 * throws SQLException.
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
 * Command to create a table
 */
public class JobCreateTable implements IJob {

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        if( model.getName() != NodeFactory.TAG.table ) {
            throw new IllegalArgumentException( "The " + JobCreateTable.class.getSimpleName() + " can be used only for tables!" );
        }
        JobStructure commands = new JobStructure();
        // A missing value for the first key parameter gives null rather than an empty structure.
        String name = model.getParameter( model.getKeyParamNames()[0] );
        if( name == null ) {
            return null;
        }
        IComposedCommand command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.table, null, model, null );
        commands.add( command );

        try {
            // Every child is passed with the create type, whatever its tag. The sub-commands are
            // appended in the order the children are returned.
            final List<? extends Node> cols = model.getAllChildren();
            for( Node col : cols ) {
                commands.addCommands( command.addDataset( col, ICommandFactory.COMMAND_TYPE.create ) );
            }
        } catch( SQLException e ) {
            Logger logger = LogManager.getLogger( "DB Updater" );
            logger.error( "Job create table failed" );
            logger.error( e );
            return null;
        }
        return commands;
    }
}
