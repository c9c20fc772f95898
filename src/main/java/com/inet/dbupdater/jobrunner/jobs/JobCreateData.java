/*
 * Builds the commands that insert the data of a data node into the target. A create-data command
 * is queued first, and then the sub-commands from adding the whole data node as a dataset follow
 * it. Any other node tag is rejected with IllegalArgumentException. A SQLException while adding
 * the dataset is logged and makes the method return null.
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
 * This job creates the data of a data model in a target db
 * 
 */
public class JobCreateData implements IJob
{

  @Override
  public JobStructure createCommands( DatabaseInfos targetCon, Node model )
  {
    if( model.getName() != NodeFactory.TAG.data )
    {
      throw new IllegalArgumentException( "The JobCreateData can be used only for data!" );
    }
    JobStructure commands = new JobStructure();
    // The command gets no time, model or column name. All of its content comes from the dataset
    // added below.
    IComposedCommand command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.data, null, null, null );
    commands.add( command );
    try
    {
      // The sub-commands are queued after the base command, so they run in that order.
      commands.addCommands( command.addDataset( model, ICommandFactory.COMMAND_TYPE.create ) );
    }
    catch( SQLException e )
    {
      Logger logger = LogManager.getLogger( "DB Updater" );
      logger.error( "Job create data failed" );
      logger.error( e );
      return null;
    }
    return commands;
  }

}
