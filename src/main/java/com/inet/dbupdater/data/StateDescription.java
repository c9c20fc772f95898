package com.inet.dbupdater.data;

import com.inet.dbupdater.DBScanner;
import com.inet.dbupdater.UpdaterEventDispatcher;
import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.Parser;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.xml.sax.SAXException;

/**
 * Contains all model and meta data which represent a state of a database or a xml structure file.
 */
public class StateDescription
{

  private Node model;

  private DBConnection connection;

  private DatabaseInfos connectionInfo;

  private File sourceFile;

  private File targetFile;

  private String tableList;

  private boolean initialized;

  private boolean sourceIsFile = true;

  private String targetDBMS;

  private static final Logger logger = LogManager.getLogger( "DB Updater" );

  private UpdaterEventDispatcher dispatcher;

  /**
   * Creates a state for a xml file.
   * 
   * @param sourceFile the source xml file
   * @param targetDBMS the target dbms
   */
  public StateDescription( File sourceFile, String targetDBMS )
  {
    this.sourceFile = sourceFile;
    this.targetDBMS = targetDBMS;
  }

  /**
   * Creates a state for a JDBC connection by a connection URL.
   * 
   * @param databaseName the name of the database
   * @param driver the jdbc driver class
   * @param user the user name
   * @param password the password
   * @param connectionURL the JDBC connection URL
   */
  public StateDescription( String databaseName, String driver, String user, String password, String connectionURL )
  {
    createConnection( databaseName, driver, user, password, connectionURL, null, null );
    sourceIsFile = false;
  }

  /**
   * Creates a state for the database connection of the given connection information.
   * 
   * @param dbInfo the connection information
   */
  public StateDescription( DatabaseInfos dbInfo )
  {
    this.connectionInfo = dbInfo;
    this.connection = dbInfo.getDBConnection();
    sourceIsFile = false;
  }

  /**
   * Creates a state for the database connection of the given connection information with a model file.
   * 
   * @param dbInfo the connection information
   * @param modelFile the file to read the model from
   */
  public StateDescription( DatabaseInfos dbInfo, File modelFile )
  {
    this.connectionInfo = dbInfo;
    this.connection = dbInfo.getDBConnection();
    this.sourceFile = modelFile;
    // Both a connection and a file are kept; initialize reads the model from the file and uses the
    // connection only for dialect detection.
    sourceIsFile = true;
  }

  /**
   * Creates a state for a JDBC connection by a connection URL.
   * 
   * @param databaseName the name of the database
   * @param driver the jdbc driver class
   * @param jdbcUser the user name of the database connection
   * @param jdbcPassword the password for the database connection
   * @param connectionURL the JDBC connection URL
   * @param sourceFile an optional source file to store the model
   * @param targetDBMS the dbms for an optional source file
   * @param accountUser the user of the new account
   * @param accountPassword the password of the new account
   */
  public StateDescription( String databaseName,
                           String driver,
                           String jdbcUser,
                           String jdbcPassword,
                           String connectionURL,
                           File sourceFile,
                           String targetDBMS,
                           String accountUser,
                           String accountPassword )
  {
    createConnection( databaseName, driver, jdbcUser, jdbcPassword, connectionURL, accountUser, accountPassword );
    this.sourceFile = sourceFile;
    this.targetDBMS = targetDBMS;
    // A null file means the model is scanned from the connection instead of parsed.
    sourceIsFile = sourceFile != null;
  }

  private void createConnection( String databaseName,
                                String driver,
                                String jdbcUser,
                                String jdbcPassword,
                                String connectionURL,
                                String accountUser,
                                String accountPassword )
  {
    // Without a URL no connection is created, which leaves the state with neither a connection nor
    // a file source.
    if( connectionURL != null )
    {
      connection = new DBConnection();
      connection.setJdbcDriverClass( driver );
      connection.setJdbcUrl( connectionURL );
      connection.setJdbcUser( jdbcUser );
      connection.setJdbcPassword( jdbcPassword );
      connection.setDatabaseName( databaseName );
      connection.setAccountUser( accountUser );
      connection.setAccountPassword( accountPassword );
    }
  }

  /**
   * Read the model.
   * 
   * @throws SAXException if the file has an illegal format
   * @throws IOException if the file is not available
   * @throws SQLException if the connection doesn't work
   */
  public void initialize() throws SAXException, IOException, SQLException
  {
    model = null;
    // A connection or its info is what triggers opening and detecting the dialect, so a file-based
    // state with a connection also gets dialect-specific DatabaseInfos.
    if( connection != null || connectionInfo != null )
    {
      // Only the connection is dereferenced here, so a state built with connectionInfo but no
      // connection cannot pass this line.
      if( connection.getConnection() == null )
        connection.openConnection( connectionInfo );

      try
      {
        // Replaces any DatabaseInfos passed to the constructor with one chosen from the live
        // product name, so the dialect always matches the open connection.
        connectionInfo =
                       DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( connection.getConnection() ),
                                                             connection );
      }
      catch( SQLException e )
      {
        // Detection failure is not fatal: it is logged and the generic DatabaseInfos is used
        // instead.
        logger.error( e );
        connectionInfo = new DatabaseInfos( connection );
      }
    }

    // The model comes from exactly one source; with both a file and a connection, the file wins
    // and the connection is only used for dialect information.
    if( sourceIsFile )
    {
      Parser parser = new Parser( targetDBMS );
      model = parser.parse( sourceFile );
    }
    else
    {
      DBScanner scanner = new DBScanner( dispatcher );
      model = scanner.scanStructur( connection );
      if( tableList != null )
      {
        // The list is split on commas with optional following whitespace, so "a, b,c" yields the
        // tables a, b and c; whitespace before a comma stays part of the name.
        for( String tbl : tableList.split( ",\\s*" ) )
        {
          Node data = scanner.scanDatasets( connection, tbl );
          // Each table's data node is appended after the structure nodes, in the order given in
          // the list.
          model.addChild( data );
        }
      }
    }

    // Set only after the whole read succeeds; an exception leaves the flag as before, with model
    // already cleared to null.
    initialized = true;
  }

  /**
   * Get the model which is read by {@link #initialize()}.
   * 
   * @return the model
   * @throws IllegalStateException if {@link #initialize()} has not called in advance
   */
  public Node getModel()
  {
    if( !initialized )
      throw new IllegalStateException( "The model has to be initialized before retrieving it!" );
    return model;
  }

  /**
   * Set a model. Override the already readed.
   * 
   * @param model the new model
   */
  public void setModel( Node model )
  {
    // A model set from outside counts as initialized, so getModel works without ever calling
    // initialize.
    initialized = true;
    this.model = model;
  }

  /**
   * Get the database connection.
   * 
   * @return the database connection, null if the model is read from a xml file.
   */
  public DBConnection getConnection()
  {
    return connection;
  }

  /**
   * Get the connection information.
   * 
   * @return the database connection information, null if the model is read from a xml file.
   */
  public DatabaseInfos getConnectionInfo()
  {
    return connectionInfo;
  }

  /**
   * Get the source file.
   * 
   * @return the source file, null if the model is read from a database.
   */
  public File getSourceFile()
  {
    return sourceFile;
  }

  /**
   * Get the file that is used to store the model.
   * 
   * @return the file, or null if it is not used to store the model
   */
  public File getTargetFile()
  {
    return targetFile;
  }

  /**
   * Set the file that is used to store the model.
   * 
   * @param targetFile the target file
   */
  public void setTargetFile( File targetFile )
  {
    this.targetFile = targetFile;
  }

  /**
   * Has {@link #initialize()} called successful.
   * 
   * @return true if the model is initialized, false otherwise
   */
  public boolean isInitialized()
  {
    return initialized;
  }

  /**
   * Log the parameters as debug output.
   * 
   * @param logger the logger to use
   */
  public void logSettings( Logger logger )
  {
    if( connection != null )
    {
      logger.debug( "DB URL   : " + connection.getJdbcUrl() );
      if( connection.getJdbcUser() != null )
        logger.debug( "DB User  : " + connection.getJdbcUser() );
      if( connection.getJdbcDriverClass() != null )
        logger.debug( "DB Driver: " + connection.getJdbcDriverClass() );
    }
    if( sourceFile != null )
      logger.debug( "SRC XML  : " + sourceFile );
    if( targetFile != null )
      logger.debug( "TargetXML: " + targetFile );
  }

  /**
   * Get the name of the target dbms for an generated xml model.
   * 
   * @return the target dbms, null if the model comes from database
   */
  public String getTargetDBMS()
  {
    return targetDBMS;
  }

  /**
   * Defines the tables, if the contained data should br read to.
   * 
   * @param tableList a list of tables separated by a comma
   */
  public void setTableList( String tableList )
  {
    this.tableList = tableList;
  }

  /**
   * Set the event dispacher which gets all events.
   * 
   * @param dispatcher the dispatcher
   */
  public void setEventDispatcher( UpdaterEventDispatcher dispatcher )
  {
    this.dispatcher = dispatcher;
  }

}
