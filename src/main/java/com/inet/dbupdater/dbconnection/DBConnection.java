package com.inet.dbupdater.dbconnection;

import com.inet.classloader.LoaderUtils;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Opens and close the connection for a given DatabaseInfos class
 */
public class DBConnection implements Cloneable {

  private String jdbcUrl;

  private String jdbcUser;

  private String jdbcPassword;

  private String jdbcDriverClass;

  private Connection connection;

  private Statement statement;

  private String databaseName;

  private String accountUser;

  private String accountPassword;

  private static Logger logger = LogManager.getLogger( "DB Updater" );

  /**
   * @return the accountUser
   */
  public String getAccountUser() {
    return accountUser;
  }

  /**
   * @param accountUser the accountUser to set
   */
  public void setAccountUser( String accountUser ) {
    this.accountUser = accountUser;
  }

  /**
   * @return the accountPassword
   */
  public String getAccountPassword() {
    return accountPassword;
  }

  /**
   * @param accountPassword the accountPassword to set
   */
  public void setAccountPassword( String accountPassword ) {
    this.accountPassword = accountPassword;
  }

  public DBConnection() {
  }

  public DBConnection( Connection openConnection ) {
    connection = openConnection;
  }

  /**
   * @return the jdbcDriverClass
   */
  public String getJdbcDriverClass() {
    return jdbcDriverClass;
  }

  /**
   * @param jdbcDriverClass the jdbcDriverClass to set
   */
  public void setJdbcDriverClass( String jdbcDriverClass ) {
    this.jdbcDriverClass = jdbcDriverClass;
  }

  /**
   * @return the jdbcPassword
   */
  public String getJdbcPassword() {
    return jdbcPassword;
  }

  /**
   * @param jdbcPassword the jdbcPassword to set
   */
  public void setJdbcPassword( String jdbcPassword ) {
    this.jdbcPassword = jdbcPassword;
  }

  /**
   * @return the jdbcUrl
   */
  public String getJdbcUrl() {
    return jdbcUrl;
  }

  /**
   * @param jdbcUrl the jdbcUrl to set
   */
  public void setJdbcUrl( String jdbcUrl ) {
    this.jdbcUrl = jdbcUrl;
  }

  /**
   * @return the jdbcUser
   */
  public String getJdbcUser() {
    return jdbcUser;
  }

  /**
   * @param jdbcUser the jdbcUser to set
   */
  public void setJdbcUser( String jdbcUser ) {
    this.jdbcUser = jdbcUser;
  }

  /**
   * If the connection is not opened, open it.
   * 
   * @param dbinfo if not null, activate the configured database in the given dbinfo<br>
   * @return the new or cached connection
   */
  public Connection openConnection( DatabaseInfos dbinfo ) {

    // A connection that cannot report its state is treated as closed and reopened.
    boolean connect;
    try {
      connect = connection == null || connection.isClosed();
    } catch( SQLException e1 ) {
      connect = true;
    }

    if( connect ) {
      // Driver loading failures are only logged; getConnection below still tries whatever drivers
      // are registered.
      if( jdbcDriverClass != null ) {
        try {
          Class<Driver> driverClass = LoaderUtils.classForName( jdbcDriverClass, this );
          DriverManager.registerDriver( driverClass.newInstance() );
        } catch( Throwable th ) {
          logger.error( th );
        }
      }
      try {
        // preload the ODBC bridge driver class if available
        LoaderUtils.classForName( "sun.jdbc.odbc.JdbcOdbcDriver", this );
      } catch( Throwable e ) {
      }
      logger.debug( "try to open the connection to " + jdbcUrl + " with user " + jdbcUser );
      try {
        // A failed connect returns null and leaves any previous closed connection in the field.
        connection = DriverManager.getConnection( jdbcUrl, jdbcUser, jdbcPassword );
        logger.info( "Connection established." );

        // any error during this part is okay
        try {
          DatabaseMetaData metaData = connection.getMetaData();
          logger.info( "DatabaseProductName:      " + metaData.getDatabaseProductName() );
          logger.info( "DatabaseProductVersion:   " + metaData.getDatabaseProductVersion() );
          logger.info( "DriverName:               " + metaData.getDriverName() );
          logger.info( "DriverVersion:            " + metaData.getDriverVersion() );
        } catch( Throwable t ) {
          logger.error( t );
        }
      } catch( SQLException e ) {
        logger.warn( "Connection not possible" );
        logger.warn( e );
        return null;
      }
    }
    // The database is activated on every call, also for a cached connection; an activation failure
    // is only logged at debug level.
    if( dbinfo != null && databaseName != null ) {
      try {
        dbinfo.activateDatabase( dbinfo.getDBConnection(), connection, databaseName );
      } catch( SQLException e ) {
        logger.debug( e );
      }
    }
    return connection;
  }

  /**
   * @return the opened connection
   */
  public Connection getConnection() {
    return connection;
  }

  /**
   * Close the connection to the database
   */
  public void closeConnection() {
    try {
      // The shared statement is closed before its connection, and both fields are nulled so a
      // later openConnection starts fresh.
      if( statement != null ) {
        statement.close();
        statement = null;
      }
      if( connection != null && !connection.isClosed() ) {
        try {
          // The JDBC URL is usually no valid java.net.URL, so the fallback logs the whole URL.
          logger.debug( "Closing connection to " + new URL( jdbcUrl ).getHost() );
        } catch( Exception e ) {
          logger.debug( "Closing connection to " + jdbcUrl );
        }
        connection.close();
        connection = null;
      }
    } catch( SQLException e ) {
      logger.error( e );
    }
  }

  /**
   * Close if the given or an internal statement
   * 
   * @param statement the statement to close or null for the internal
   */
  public void close( Statement statement ) {
    // A null argument means the shared statement; the shared field is cleared whenever it was the
    // one closed.
    if( statement == null ) {
      statement = this.statement;
    }
    if( statement != null ) {
      try {
        statement.close();
      } catch( SQLException e ) {
        // ignore
      }
    }
    if( statement == this.statement ) {
      this.statement = null;
    }
  }

  /**
   * Return an open statement
   * 
   * @return the open statement
   */
  public Statement createStatement() {
    // getWarnings throws on a closed statement, which is used here as a cheap liveness check
    // before reusing the shared statement.
    if( statement != null ) {
      try {
        statement.getWarnings();
      } catch( SQLException e ) {
        statement = null;
      }
    }
    // Without a connection this returns null, and callers such as executeQuery then throw
    // NullPointerException.
    if( statement == null && connection != null ) {
      try {
        statement = connection.createStatement();
      } catch( SQLException e ) {
        logger.error( e );
      }
    }
    return statement;
  }

  /**
   * Create an ResultSet.TYPE_FORWARD_ONLY and ResultSet.CONCUR_UPDATABLE statement.
   * 
   * @return an open statement
   */
  public Statement createUpdatableStatement() {
    // The shared statement is always replaced, which also closes any result set the caller still
    // holds from it.
    if( statement != null ) {
      try {
        statement.close();
      } catch( SQLException e ) {
        // ignore
      }
      statement = null;
    }
    if( statement == null && connection != null ) {
      try {
        statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE );
      } catch( SQLException e ) {
        logger.error( e );
        logger.error( "Message: " + e.getMessage() );
      }
    }
    return statement;
  }

  /**
   * Create a statement and execute the given sql.<br>
   * If an populated ResultSet is needed, it is the callers responsibility to call statement.close()
   * 
   * @param sql the sql code to execute
   * @return the {@link ResultSet} with the query results
   * @throws SQLException sql errors
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internal api")
  public ResultSet executeQuery( String sql ) throws SQLException {
    logger.debug( sql );
    try {
      return createStatement().executeQuery( sql );
    } catch( SQLException e ) {
      logger.error( "Exception executing: " + sql + ": " + e.getMessage() );
      throw e;
    }
  }

  /**
   * Create a statement and execute the given sql.<br>
   * If an populated ResultSet is needed, it is the caller responsibilty to call statement.close()
   * 
   * @param sql the sql code to execute
   * @return <code>true</code> if the first result is a result set; <code>false</code> if the first result is an update
   *         count or there is no result
   * @throws SQLException sql error
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internal api")
  public boolean execute( String sql ) throws SQLException {
    logger.debug( sql );
    try {
      return createStatement().execute( sql );
    } catch( SQLException e ) {
      logger.error( "Exception executing: " + sql + ": " + e.getMessage() );
      throw e;
    }
  }

  /**
   * Create a statement and execute the given sql.
   * 
   * @param sql the sql code to execute
   * @return either the row count for INSERT, UPDATE or DELETE statements, or 0 for SQL statements that return nothing
   * @throws SQLException sql error
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internal api")
  public int executeUpdate( String sql ) throws SQLException {
    logger.debug( sql );
    try {
      return createStatement().executeUpdate( sql );
    } catch( SQLException e ) {
      logger.error( "Exception executing: " + sql + ": " + e.getMessage() );
      throw e;
    }
  }

  /**
   * Create a statement and prepare to execute the given sql.
   * 
   * @param sql the sql code to execute
   * @return the prepared statement
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internal api")
  public PreparedStatement prepareStatement( String sql ) {
    try {
      // Prepared statements are not tracked; the caller owns and must close them.
      if( connection == null ) {
        return null;
      } else {
        return connection.prepareStatement( sql );
      }
    } catch( SQLException e ) {
      logger.error( e );
      return null;
    }
  }

  /**
   * @return the databaseName
   */
  public String getDatabaseName() {
    return databaseName;
  }

  /**
   * Select this database on connect.<br>
   * Should be set before the first connection was established.
   * 
   * @param databaseName the databaseName to set
   */
  public void setDatabaseName( String databaseName ) {
    // The name is applied on the next openConnection, also to a connection that is already open.
    if( connection != null ) {
      logger.warn( "Changing the database while a connection is active is discouraged" );
    }
    this.databaseName = databaseName;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The clone shares nothing open: it gets no connection, and the account fields are copied by
    // super.clone.
    DBConnection obj = (DBConnection)super.clone();
    obj.setDatabaseName( databaseName );
    obj.setJdbcDriverClass( jdbcDriverClass );
    obj.setJdbcPassword( jdbcPassword );
    obj.setJdbcUrl( jdbcUrl );
    obj.setJdbcUser( jdbcUser );
    // The shared statement copied by super.clone is dropped along with the connection.
    obj.connection = null;
    obj.statement = null;
    return obj;
  }

}
