/*
 * Replaces statement execution with logging, so updates can be shown without touching the
 * database. Writes report success; queries are refused with an error log.
 */
package com.inet.dbupdater.dbconnection;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.ResultSet;

/**
 * Dry run connection
 */
public class DryRunConnection extends DBConnection {

  private static Logger logger = LogManager.getLogger( "DB Updater" );

  @Override
  public boolean execute( String sql ) {
    logger.info( "Execute: " + sql );
    return true;
  }

  @Override
  public ResultSet executeQuery( String sql ) {
    logger.error( "DryRunConnection must not be used for query statements!" );
    // No statement runs here, so no ResultSet exists to return.
    return null;
  }

  @Override
  public int executeUpdate( String sql ) {
    logger.info( "Execute: " + sql );
    // A row count of 1 is always reported, whatever the statement.
    return 1;
  }

}
