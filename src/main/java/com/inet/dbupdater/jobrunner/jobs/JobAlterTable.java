/*
 * Builds the commands that change an existing table so it matches a diffed table model. Each child
 * of the table node is mapped by its diff state to an evaluation time. The child is merged into a
 * command already queued for that time when one accepts it; otherwise a new alter command is
 * created. Index children are handled per index name: they are dropped, created, or dropped and
 * re-created depending on which side of the diff holds the index. All commands collect in one
 * JobStructure, and a SQLException from any command is logged and rethrown unchecked.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This job alters the structure of a table in a target db
 * 
 */
public class JobAlterTable implements IJob
{

  @Override
  public JobStructure createCommands( DatabaseInfos targetCon, Node model )
  {
    // A null model yields no structure at all, not an empty one.
    if( model == null )
    {
      return null;
    }
    // The tags are compared by reference, so only the table tag constant passes.
    if( model.getName() != NodeFactory.TAG.table )
    {
      throw new IllegalArgumentException( "The JobCreateTable can be used only for tables!" );
    }
    JobStructure commands = new JobStructure();
    // Holds the lower-cased names of indexes already handled, so each index is processed once even
    // though each of its columns is a separate child.
    List<String> modifiedIndices = new ArrayList<>();
    try
    {
      l1: for( Node child : model.getAllChildren() )
      {
        // map the state of the child (new, changed, dropped) to the evaluation time
        IDatabaseCommand.TIME execTime = null;
        // States 0, 1 and 2 are new, changed and dropped. Any other state leaves execTime null.
        if( child.getState() == 0 )
          execTime = IDatabaseCommand.TIME.addstructure;
        if( child.getState() == 1 )
          execTime = IDatabaseCommand.TIME.alterstructure;
        if( child.getState() == 2 )
          execTime = IDatabaseCommand.TIME.dropstructure;

        // Merging into a queued command lets several children of the same time share one
        // statement. The labeled continue then skips to the next child.
        List<IComposedCommand> recentCommands = commands.get( execTime );
        if( recentCommands != null )
        {
          for( IComposedCommand recent : recentCommands )
          {
            // add the element to a recent command which accepts it
            if( recent.accepts( child, ICommandFactory.COMMAND_TYPE.alter ) )
            {
              commands.addCommands( recent.addDataset( child, ICommandFactory.COMMAND_TYPE.alter ) );
              continue l1;
            }
          }
        }
        // Only a recent value of exactly "true" selects "PRIMARY"; null or any other value gives
        // null.
        String colName = "true".equals( child.getRecentValue( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) )
            ? "PRIMARY" : null;
        if( child.getName() == NodeFactory.TAG.index )
        {
          String indexName = child.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
          String indexNameLower = indexName.toLowerCase();
          // Indexes are matched without regard to case, so "IDX_A" and "idx_a" count as the same
          // index.
          if( modifiedIndices.contains( indexNameLower ) )
          {
            continue;
          }
          modifiedIndices.add( indexNameLower );

          Node targetParent = child.getParent().getDiffTarget();
          final List<Node> colsInTarget;
          if( targetParent != null )
          {
            // Gathers every index node in the diff target table with this name, usually one per
            // indexed column.
            colsInTarget = targetParent.getChildren( NodeFactory.TAG.index ).stream()
                                       .filter( c -> indexName.equalsIgnoreCase( c.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() ) ) )
                                       .collect( Collectors.toList() );
          }
          else
          {
            colsInTarget = new ArrayList<>();
          }
          Node sourceParent = child.getParent().getDiffSource();
          final List<Node> colsInSource;
          if( sourceParent != null )
          {
            colsInSource = sourceParent.getChildren( NodeFactory.TAG.index ).stream()
                                       .filter( c -> indexName.equalsIgnoreCase( c.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() ) ) )
                                       .collect( Collectors.toList() );
          }
          else
          {
            colsInSource = new ArrayList<>();
          }
          IComposedCommand command = null;
          // An index that exists only in the diff source is dropped. The drop runs at
          // dropreferences time, and nothing is re-created.
          if( colsInSource.size() > 0 && colsInTarget.size() == 0 )
          {
            command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(),
                                                                IDatabaseCommand.TIME.dropreferences, model, colName );
            List<IComposedCommand> subCommands = command.addDataset( child, ICommandFactory.COMMAND_TYPE.remove );
            if( subCommands != null )
            {
              commands.addCommands( subCommands );
              // If the drop produced sub-commands, only those are queued and the base command is
              // discarded.
              command = null;
            }
            if( command != null )
            {
              commands.add( command );
            }
            continue;
          }
          ICommandFactory.COMMAND_TYPE type = ICommandFactory.COMMAND_TYPE.alter;
          // An index that exists only in the diff target is created at addreferences time.
          if( colsInSource.size() == 0 && colsInTarget.size() > 0 )
          {
            type = ICommandFactory.COMMAND_TYPE.create;
            command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(),
                                                                IDatabaseCommand.TIME.addreferences, model, colName );
          }
          else
          {
            // An index present on both sides is dropped first and then re-created from the target
            // definition. Setting the diff references gives the drop the source and target nodes
            // of the first matching column.
            command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(),
                                                                IDatabaseCommand.TIME.dropreferences, model, colName );
            child.setDiffReferences( colsInSource.get( 0 ), colsInTarget.get( 0 ) );
            List<IComposedCommand> subCommands = command.addDataset( child, ICommandFactory.COMMAND_TYPE.remove );
            if( subCommands != null )
            {
              commands.addCommands( subCommands );
            }
            else
            {
              commands.add( command );
            }
            type = ICommandFactory.COMMAND_TYPE.create;
            command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(),
                                                                IDatabaseCommand.TIME.addreferences, model, colName );
          }

          IComposedCommand secondary = null;
          // Each target column of the index is added to the create command. Only the first
          // non-empty sub-command list is kept, and only its first entry. After that, return
          // values are ignored.
          for( Node iChild : colsInTarget )
          {
            if( secondary != null )
            {
              command.addDataset( iChild, type );
            }
            else
            {
              List<IComposedCommand> datasetCommands = command.addDataset( iChild, type );
              if( datasetCommands != null && datasetCommands.size() > 0 )
                secondary = datasetCommands.get( 0 );
            }
          }

          if( command != null )
          {
            commands.add( command );
          }
          // The secondary command is queued after the main create command.
          if( secondary != null )
          {
            commands.add( secondary );
          }
          continue;
        }

        // Any other child, such as a column, gets its own alter command for its evaluation time.
        // The sub-commands returned for the child are queued right after it.
        IComposedCommand command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(),
                                                                             execTime, model, colName );
        if( command != null )
        {
          List<IComposedCommand> datasetCommands = command.addDataset( child, ICommandFactory.COMMAND_TYPE.alter );
          commands.add( command );
          if( datasetCommands != null )
          {
            commands.addCommands( datasetCommands );
          }
        }
      }
    }
    catch( SQLException e )
    {
      Logger logger = LogManager.getLogger( "DB Updater" );
      logger.error( "Job alter table failed" );
      logger.error( e );
      // The checked exception is wrapped so that it fits the IJob signature, which declares none.
      throw new IllegalStateException( e );
    }
    return commands;
  }

}
