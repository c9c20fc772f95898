/*
 * Counts the rows of one table with a SELECT count(*) sent through the connection held by the
 * DatabaseInfos, and reports 1 when the count reaches the required minimum or -1 when it does not.
 * The command is evaluated at cleanup time and takes part in no composition, since it accepts no
 * element and adds no dataset.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Test if the minimum number of rows requested are exists in the database.
 */
public class TestMinRowsCommand implements IComposedCommand {

  private final Node table;

  private final int minRowsInt;

  private final DatabaseInfos dbinfo;

  public TestMinRowsCommand( DatabaseInfos dbinfo, Node table, int minRowsInt ) {
    this.dbinfo = dbinfo;
    this.table = table;
    this.minRowsInt = minRowsInt;
  }

  @Override
  public int execute() throws SQLException {
    ResultSet rs = dbinfo.getDBConnection().executeQuery( getSqlStatement() );
    int count = 0;
    // The count is read from the last row; if the query returns no row, the count stays 0.
    while( rs.next() ) {
      count = rs.getInt( 1 );
    }
    // For example, with minRowsInt 5 a count of 3 gives -1 and a count of 5 gives 1.
    return count >= minRowsInt ? 1 : -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDatabaseCommand.TIME getEvaluationTime() {
    return IDatabaseCommand.TIME.cleanup;
  }

  @Override
  public String getSqlStatement() {
    StringBuffer sb = new StringBuffer();
    sb.append( "SELECT count(*) FROM " );
    // The table node must implement ISchemaNode, otherwise this cast throws ClassCastException.
    sb.append( ( (ISchemaNode)table ).getSourceName( dbinfo ) );
    return sb.toString();
  }

  @Override
  public boolean accepts( Node element, ICommandFactory.COMMAND_TYPE action ) {
    // Returns false for every element and action, so this command is not chosen to collect further
    // datasets.
    return false;
  }

  @Override
  public List<IComposedCommand> addDataset( Node element, ICommandFactory.COMMAND_TYPE action ) throws SQLException {
    return null;
  }

}
