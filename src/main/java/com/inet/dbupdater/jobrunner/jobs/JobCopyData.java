/*
 * Copies every row of every table listed in a target model from a source database into a target
 * database. The class is both a job and the single command it schedules: createCommands returns a
 * structure holding only this object, and execute does the work. execute checks both connections,
 * replaces the stored models with their database nodes, and pairs each target table with the
 * source table of the same name. Each pair is copied by prepared INSERT, committing in chunks. An
 * optional dispatcher receives progress events. maxFetchSize is set per table in copyTable before
 * the insert routine reads it.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.IEventDispatchable;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.dbupdater.UpdaterEventDispatcher;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Diff;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This job copies the data of all tables from a source database to a target database.
 * 
 */
public class JobCopyData implements IJob, IComposedCommand, IEventDispatchable
{
  private static final Logger LOGGER = LogManager.getLogger( "DB Updater" );

  private final DatabaseInfos copyFrom;

  private final DatabaseInfos copyTo;

  private Node fromModel;

  private Node toModel;

  /**
   * Also serves as the commit interval for prepared inserts: one commit every 500 rows.
   */
  private static final int DEFAULT_MAXFETCHSIZE = 500;

  /**
   * Recomputed for each table from the source statement's row limit.
   */
  private int maxFetchSize;

  private UpdaterEventDispatcher dispatcher;

  /**
   * Constructs the job
   * 
   * @param copyFrom
   * @param copyTo
   * @param fromModel
   * @param toModel
   */
  public JobCopyData( DatabaseInfos copyFrom, DatabaseInfos copyTo, Node fromModel, Node toModel )
  {
    this.copyFrom = copyFrom;
    this.copyTo = copyTo;
    this.fromModel = fromModel;
    this.toModel = toModel;
  }

  /**
   * Without a dispatcher, the copy runs with no job counting and no progress events.
   */
  @Override
  public void setDispatcher( UpdaterEventDispatcher dispatcher )
  {
    this.dispatcher = dispatcher;
  }

  /**
   * @param dbInfos
   * @param model
   * @return The model node with tag 'database'
   * @throws SQLException
   */
  private Node findDatabase( DatabaseInfos dbInfos, Node model ) throws SQLException
  {
    // A database node is used as it is. For a dbupdater root, Diff.findDatabaseByType picks the
    // database node that matches dbInfos. Any other node, or a root with no match, raises
    // SQLException.
    if( model == null )
      return null;
    if( model.getName() == NodeFactory.TAG.database )
      return model;
    if( model.getName() == NodeFactory.TAG.dbupdater )
    {
      model = Diff.findDatabaseByType( model, dbInfos );
      if( model != null )
      {
        return model;
      }
      throw new SQLException( "Invalid datamodel for a copy operation!" );
    }
    throw new SQLException(
        "Could not determine datamodel for a copy operation! Current model is '" + model.getName() + ":" + model.getKeyValueOriginalCase() + "'" );
  }

  @Override
  public JobStructure createCommands( DatabaseInfos targetCon, Node model )
  {
    JobStructure struct = new JobStructure();
    struct.add( this );
    return struct;
  }

  @Override
  public int execute() throws SQLException
  {
    // Both checks open a connection if none is open yet, so the copy can start from unopened
    // connections.
    checkConnection( copyFrom, fromModel );
    checkConnection( copyTo, toModel );

    // the JDBC log is disabled while copying and restored afterwards
    PrintWriter logWriter = DriverManager.getLogWriter();
    // The current JDBC log writer is kept and switched off for the copy.
    DriverManager.setLogWriter( null );
    try
    {
      // The fields are overwritten, so a second call finds database nodes and returns them
      // unchanged.
      fromModel = findDatabase( copyFrom, fromModel );
      toModel = findDatabase( copyTo, toModel );

      boolean failed = false;
      List<? extends Node> children = toModel.getChildren( NodeFactory.TAG.table );
      if( children == null )
      {
        throw new SQLException( "There was no table to copy" );
      }
      if( dispatcher != null )
      {
        // The job count grows by the number of tables, so each copied table counts as one unit of
        // progress.
        dispatcher.setJobCount( dispatcher.getJobCount() + children.size() );
      }
      for( Node toTable : children )
      {
        String tableName = toTable.getKeyValueOriginalCase();
        Node fromTable = fromModel.findChildMatching( tableName, NodeFactory.TAG.table );

        // A missing source table is logged and marks the job as failed, but the other tables are
        // still copied.
        if( fromTable == null )
        {
          LOGGER.error( "Table '" + tableName + "' not found in source database!" );
          failed = true;
          continue;
        }

        failed |= !copyTable( fromTable, toTable );
      }

      // Returns -1 if any table was missing or any copy reported failure, otherwise 1.
      return failed ? -1 : 1;
    }
    finally
    {
      // If no writer was set before, the log stays switched off, which matches the earlier state.
      if( logWriter != null )
      {
        DriverManager.setLogWriter( logWriter );
      }
    }
  }

  /**
   * @param table
   * @param colNames
   * @return the sql insert with "?"
   */
  private String buildPreparedInsert( String table, List<String> colNames )
  {
    // Example: table T with columns [A, B] gives "INSERT INTO T (qA, qB) VALUES (?, ?)". Column
    // names pass through copyTo.getQuote, but the table name is used exactly as given.
    StringBuilder b = new StringBuilder();
    b.append( "INSERT INTO " ); //$NON-NLS-1$
    b.append( table );
    b.append( " (" ); //$NON-NLS-1$
    for( int i = 0; i < colNames.size(); i++ )
    {
      b.append( copyTo.getQuote( colNames.get( i ) ) );
      if( i < colNames.size() - 1 )
      {
        b.append( ", " ); //$NON-NLS-1$
      }
    }
    b.append( ") VALUES (" ); //$NON-NLS-1$
    for( int i = 0; i < colNames.size(); i++ )
    {
      b.append( "?" ); //$NON-NLS-1$
      if( i < colNames.size() - 1 )
      {
        b.append( ", " ); //$NON-NLS-1$
      }
    }
    b.append( ")" ); //$NON-NLS-1$
    return b.toString();
  }

  private boolean copyTable( Node fromTable, Node toTable ) throws SQLException
  {
    String nameFrom = ((ISchemaNode)fromTable).getSourceName( copyFrom );
    if( dispatcher != null )
    {
      dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "copyingTable", //$NON-NLS-1$
                                                   new Object[] { nameFrom } ) );
    }
    // Reads every source column. The target routine later selects values by column name.
    PreparedStatement stm = copyFrom.getDBConnection().prepareStatement( "SELECT * FROM " + nameFrom ); //$NON-NLS-1$
    // A max-rows value of 0 means no limit, so the minimum becomes 0 and is reset to 500. A limit
    // of 200 gives a fetch size of 200.
    maxFetchSize = Math.min( DEFAULT_MAXFETCHSIZE, stm.getMaxRows() );
    if( maxFetchSize == 0 )
      maxFetchSize = DEFAULT_MAXFETCHSIZE;
    LOGGER.debug( "Setting fetchsize to: " + maxFetchSize ); //$NON-NLS-1$
    try
    {
      // Some drivers reject fetch-size hints. Their error is logged and the copy goes on without
      // it.
      stm.setFetchSize( maxFetchSize );
    }
    catch( SQLException sqle )
    {
      LOGGER.debug( "Source statement does not support fetchsize: " + sqle.getMessage() ); //$NON-NLS-1$
    }
    ResultSet source = stm.executeQuery();
    if( source == null )
    {
      LOGGER.error( "Could not open source table '" + fromTable.getParameter( "name" ) + "'" ); //$NON-NLS-1$//$NON-NLS-2$
      return false;
    }
    else
    {
      boolean result = false;
      LOGGER.debug( "Copy datasets by prepared insert" ); //$NON-NLS-1$
      result = copyTableByPreparedInsert( fromTable, toTable, source );
      source.close();
      stm.close();
      return result;
    }
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "programatically created sql" )
  private boolean copyTableByPreparedInsert( Node fromTable, Node toTable, ResultSet source ) throws SQLException
  {
    // Column names and types come from the target model. The loop below iterates over the target
    // columns and reads each value from the source by column name.
    String nameFrom = ((ISchemaNode)fromTable).getSourceName( copyFrom );
    String nameTo = ((ISchemaNode)toTable).getSourceName( copyTo );
    List<String> colNames = new ArrayList<>();
    List<Integer> colTypes = new ArrayList<>();

    for( Node column : toTable.getChildren( NodeFactory.TAG.column ) )
    {
      colNames.add( column.getKeyValueOriginalCase() );
      try
      {
        // A data_type parameter that is missing or not numeric falls back to Types.INTEGER for
        // conversion.
        colTypes.add( new Integer( column.getParameter( IDatabaseInfos.COLUMN_PARAM.data_type.name() ) ) );
      }
      catch( Exception e )
      {
        colTypes.add( Types.INTEGER );
      }
    }

    String toQuery = "SELECT * FROM " + nameTo; //$NON-NLS-1$
    // The query returns no rows and is used only for the target's result-set metadata. That
    // metadata is handed to prepareInsertInto before any row is inserted.
    ResultSet rs1 = copyTo.getDBConnection().executeQuery( toQuery + " WHERE 1=0" ); //$NON-NLS-1$
    copyTo.prepareInsertInto( nameTo, rs1.getMetaData() );

    String query = buildPreparedInsert( nameTo, colNames );

    Connection connection = copyTo.getDBConnection().getConnection();
    // Auto-commit is turned off so that rows can be committed in chunks. It is switched back on
    // after a normal finish.
    connection.setAutoCommit( false );

    PreparedStatement target = connection.prepareStatement( query );
    try
    {
      target.setFetchSize( maxFetchSize );
    }
    catch( SQLException sqle )
    {
      LOGGER.debug( "Target statement does not support fetchsize: " + sqle.getMessage() ); //$NON-NLS-1$
    }
    boolean success = true;
    long cnt = 0;
    int batchCount = 0;
    try
    {
      while( source.next() )
      {
        // A failed column is logged and bound as null, so a row fails only when no column could be
        // read at all.
        boolean atLeastOneSet = false;
        cnt++;
        // The debug log fires every 500 rows, and the progress event every 10 rows when a
        // dispatcher is set.
        if( cnt % 500 == 0 )
          LOGGER.debug( "datasets copied: " + cnt ); //$NON-NLS-1$
        if( cnt % 10 == 0 && dispatcher != null )
        {
          dispatcher.notifyListeners( new UpdaterEvent( "copyingTableDetails", new Object[] { nameFrom, Long.valueOf( cnt ) } ) ); //$NON-NLS-1$
        }
        for( int i = 1; i <= colNames.size(); ++i )
        {
          try
          {
            String colName = colNames.get( i - 1 );
            Object data = source.getObject( colName );
            // Converts each value to the target model's SQL type for that column. Parameter index
            // i is 1-based, and the lists are read at i-1.
            data = copyTo.convertData( data, colTypes.get( i - 1 ) );
            target.setObject( i, data );
            atLeastOneSet = true;
          }
          catch( SQLException e )
          {
            LOGGER.error( "Could not read column " + i + " of table '" + nameFrom + "', reason was: " + e.getMessage() ); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            target.setObject( i, null );
          }
        }
        // This runs after the column loop. If no column could be set, the row aborts.
        if( !atLeastOneSet )
        {
          throw new SQLException( "One dataset of table '" + nameFrom + "' could not be copied!" ); //$NON-NLS-1$//$NON-NLS-2$
        }
        batchCount++;
        // A single insert that affects 0 rows makes the whole table report false, yet the copy
        // continues.
        success &= target.executeUpdate() > 0;
        // Commits after every 500th row. The final commit below covers the rest, for example rows
        // 1001 to 1234 of a table with 1234 rows.
        if( cnt % DEFAULT_MAXFETCHSIZE == 0 )
        {
          // try flush database cache
          connection.commit();
        }
      }
      if( batchCount > 0 )
      {
        connection.commit();
      }
      LOGGER.debug( "datasets copied (sum): " + cnt ); //$NON-NLS-1$
    }
    catch( SQLException e )
    {
      LOGGER.error( e );
      // The exception is rethrown with the target table name added. Only its message is kept.
      throw new SQLException( e.getMessage() + ", table " + nameTo ); //$NON-NLS-1$
    }
    // Fresh metadata is read after the rows are in, for finishInsertInto.
    ResultSet rs2 = copyTo.getDBConnection().executeQuery( toQuery + " WHERE 1=0" ); //$NON-NLS-1$
    copyTo.finishInsertInto( nameTo, rs2.getMetaData() );
    rs1.close();
    rs2.close();

    target.close();
    connection.setAutoCommit( true );
    return success;
  }

  /**
   * Returns true as soon as any column is auto-increment, and false when none is or when there are
   * no columns.
   */
  boolean hasPrimary( ResultSetMetaData meta ) throws SQLException
  {
    int columnCount = meta.getColumnCount();
    for( int i = 1; i <= columnCount; ++i )
    {
      if( meta.isAutoIncrement( i ) )
      {
        return true;
      }
    }
    return false;
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "argument is quoted" )
  boolean copyTableByInsertRow( String name, ResultSet source ) throws SQLException
  {
    String toQuery = "SELECT * FROM " + copyTo.getQuote( name ); //$NON-NLS-1$
    DBConnection targetCon = copyTo.getDBConnection();
    // As in the prepared-insert path, this query returns no rows and is used only for metadata,
    // for prepareInsertInto.
    ResultSet rs1 = targetCon.executeQuery( toQuery + " WHERE 1=0" ); //$NON-NLS-1$
    copyTo.prepareInsertInto( name, rs1.getMetaData() );

    Connection connection = targetCon.getConnection();
    connection.setAutoCommit( false );

    Statement insertStm = targetCon.createUpdatableStatement();
    if( insertStm == null )
    {
      LOGGER.error( "Could not open target table '" + name + "'" ); //$NON-NLS-1$//$NON-NLS-2$
      return false;
    }
    try
    {
      insertStm.setFetchSize( maxFetchSize );
    }
    catch( SQLException sqle )
    {
      LOGGER.debug( "Insert statement does not support fetchsize: " + sqle.getMessage() ); //$NON-NLS-1$
    }
    ResultSet target = insertStm.executeQuery( toQuery );
    try
    {
      target.setFetchSize( maxFetchSize );
    }
    catch( SQLException sqle )
    {
      LOGGER.debug( "Target resultset does not support fetchsize: " + sqle.getMessage() ); //$NON-NLS-1$
    }
    ResultSetMetaData sourceMetaData = source.getMetaData();
    final int columns = sourceMetaData.getColumnCount();
    final String[] colNames = new String[columns];
    for( int i = 1; i <= columns; ++i )
    {
      colNames[i - 1] = sourceMetaData.getColumnName( i );
    }
    long cnt = 0;
    try
    {
      // A forward-only result set that has not been read yet is advanced with next(). Any other
      // result set is moved with first(), which requires a scrollable one. An empty source skips
      // the loop.
      if( ( source.getStatement().getResultSetType() == ResultSet.TYPE_FORWARD_ONLY && source.isBeforeFirst() && source.next() )
          || source.first() )
      {
        do
        {
          cnt++;
          if( cnt % 500 == 0 )
            LOGGER.debug( "datasets copied: " + cnt ); //$NON-NLS-1$
          if( cnt % 10 == 0 && dispatcher != null )
          {
            dispatcher.notifyListeners( new UpdaterEvent( "copyingTableDetails", new Object[] { name, Long.valueOf( cnt ) } ) ); //$NON-NLS-1$
          }
          target.moveToInsertRow();
          for( int i = 1; i <= columns; ++i )
          {
            final String colName = colNames[i - 1];
            Object data = source.getObject( colName );
            // Conversion uses the target column type at the same position as the source column.
            // Values are written by name, so the source and target columns are expected to be in
            // the same order.
            data = copyTo.convertData( data, target.getMetaData().getColumnType( i ) );
            target.updateObject( colName, data );
          }
          target.insertRow();
          // This path commits every 1000 rows, and once more after the loop.
          if( cnt % 1000 == 0 )
          {
            // try flush database cache
            connection.commit();
          }
        }
        while( source.next() );
      }
    }
    catch( SQLException e )
    {
      LOGGER.error( e );
      throw new SQLException( e.getMessage() + ", table " + name ); //$NON-NLS-1$
    }

    connection.commit();
    LOGGER.debug( "datasets copied (sum): " + cnt ); //$NON-NLS-1$
    ResultSet rs2 = targetCon.executeQuery( toQuery + " WHERE 1=0" ); //$NON-NLS-1$
    copyTo.finishInsertInto( name, rs2.getMetaData() );
    rs1.close();
    rs2.close();
    target.close();
    targetCon.close( insertStm );
    connection.setAutoCommit( true );
    return true;
  }

  /**
   * The order of checks gives each missing piece its own message: the database, then the model,
   * then the connection wrapper, then the live connection.
   */
  private void checkConnection( DatabaseInfos dbInfo, Node model ) throws SQLException
  {
    if( dbInfo == null )
      throw new SQLException( "Database not set" ); //$NON-NLS-1$
    if( model == null )
      throw new SQLException( "Missing structure data" ); //$NON-NLS-1$
    if( dbInfo.getDBConnection() == null )
    {
      throw new SQLException( "Database connection not set" ); //$NON-NLS-1$
    }
    DBConnection connection = dbInfo.getDBConnection();
    Connection con = connection.getConnection();
    if( con == null )
    {
      con = connection.openConnection( dbInfo );
    }
    if( con == null )
    {
      throw new SQLException( "No connection to database " + connection.getJdbcUrl() ); //$NON-NLS-1$
    }
  }

  @Override
  public IDatabaseCommand.TIME getEvaluationTime()
  {
    // Runs in the copydata phase of the job structure.
    return IDatabaseCommand.TIME.copydata;
  }

  @Override
  public String getSqlStatement()
  {
    return null;
  }

  @Override
  public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action )
  {
    // Never accepts other elements, so nothing is merged into this command and it gives no SQL or
    // sub-commands.
    return false;
  }

  @Override
  public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException
  {
    return null;
  }

}
