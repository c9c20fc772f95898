/*
 * Builds a one-command job that creates the database named by the target connection. It returns
 * null when the model is not a database node, the target is null, or the connection reports no
 * database name. Otherwise, it writes that name into the model's name parameter before asking the
 * command factory for the create command.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeDatabase;
import com.inet.dbupdater.model.NodeFactory;

/**
 * This job creates a new database object.
 * 
 */
public class JobCreateDB implements IJob
{

  /**
   * The command for this job to evaluate DB
   */
  private IComposedCommand dbcmd;

  /**
   * Creates a job structure with the command to create the database
   */
  @Override
  public JobStructure createCommands( DatabaseInfos targetInfo, Node model )
  {
    if( model instanceof NodeDatabase == false )
    {
      return null;
    }
    if( targetInfo == null )
    {
      return null;
    }
    String databaseName = targetInfo.getDBConnection().getDatabaseName();
    if( databaseName == null )
    {
      return null;
    }
    ICommandFactory cmdFac = targetInfo.getCommandFactory();
    // Writing the name before getCommand lets the command take its database name from the
    // connection.
    model.readParameter( IDatabaseInfos.DATABASE_PARAM.name.name(), databaseName );
    dbcmd = cmdFac.getCommand( ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.database, null, model, null );
    JobStructure struct = new JobStructure();
    struct.add( dbcmd );
    return struct;
  }

}
