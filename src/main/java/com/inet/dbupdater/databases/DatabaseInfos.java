package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.DefaultCommandFactory;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.modelpatch.IModelPatcher;
import com.inet.dbupdater.databases.modelpatch.ModelPatcherAdapter;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeReference;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class DatabaseInfos implements Cloneable, IDatabaseInfos
{

  /**
   * System indicates a system type
   */
  public final static int SYSTEM = 0;

  /**
   * Table indicates a table
   */
  public final static int TABLE = 1;

  /**
   * View indicates a view
   */
  public final static int VIEW = 2;

  /**
   * General logger
   */
  static Logger logger = LogManager.getLogger( "DB Updater" );

  static
  {
    logger.setLogLevel( LogLevel.DEBUG.getValue() );
  }

  private final static String[] SQL_KEYWORDS = new String[]{"SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER",
                                                            "VALUES", "VALUE", "PRIMARY", "KEY", "CONSTRAINT", "TRIGGER",
                                                            "UNIQUE", "FUNCTION", "PROCEDURE", "SEQUENCE", "RELEASE"};

  private DBConnection dbcon;

  private ICommandFactory commandFactory;

  private IModelPatcher modelPatcher;

  private String quote;

  /**
   * Constructor for common database informations.
   * 
   * @param dbcon database connection, the meta data of the database
   */
  public DatabaseInfos( DBConnection dbcon )
  {
    this.dbcon = dbcon;
    // Factory methods are called from the constructor, so subclass overrides run before subclass
    // fields are initialised.
    this.commandFactory = createCommandFactory();
    this.modelPatcher = createModelPatcher();
  }

  /**
   * Create the corrent model patcher.
   * 
   * @return the model patcher
   */
  protected IModelPatcher createModelPatcher()
  {
    return new ModelPatcherAdapter();
  }

  /**
   * Get the command factory to use.
   * 
   * @return the factory
   */
  protected ICommandFactory createCommandFactory()
  {
    return new DefaultCommandFactory( this );
  }

  public DBConnection getDBConnection()
  {
    return dbcon;
  }

  public void setDBConnection( DBConnection dbcon )
  {
    this.dbcon = dbcon;
  }

  /**
   * Return true if the identifier should be quoted because it has no simple name.
   */
  boolean isIdentiferQuoteRequired( String name ) throws SQLException
  {
    // Any character other than a letter, digit or underscore forces quoting, for example
    // "order-id" or "my table".
    for( char c : name.toCharArray() )
    {
      if( !Character.isLetterOrDigit( c ) && c != '_' )
      {
        return true;
      }
    }
    name = name.toUpperCase();
    String sqlKeywords = getSQLKeywords();
    // The list is wrapped in commas so a name matches only a whole entry: for "A,KEYB" the name
    // "KEY" searches ",KEY," and is not found.
    String keywords = "," + (sqlKeywords != null ? sqlKeywords.toUpperCase() + "," : "");

    int idx = keywords.indexOf( "," + name + "," );
    if( idx >= 0 )
    {
      return true;
    }
    // This built-in list is checked as well because the driver's keyword list usually omits the
    // SQL-92 reserved words.
    for( String element : SQL_KEYWORDS )
    {
      if( element.equals( name ) )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getSQLKeywords() throws SQLException
  {
    if( dbcon == null )
      return null;
    Connection connection = dbcon.getConnection();
    if( connection == null )
      return null;
    DatabaseMetaData metaData = connection.getMetaData();
    return metaData.getSQLKeywords();
  }

  @Override
  public String getQuoteIdentiferIfNeeded( String name ) throws SQLException
  {
    if( !isIdentiferQuoteRequired( name ) )
    {
      return name;
    }
    String quote =
                 dbcon.getConnection().getMetaData().getIdentifierQuoteString();
    // A single space is the JDBC value for "quoting not supported", so no doubling is done then.
    if( !quote.equals( " " ) && name.contains( quote ) )
    {
      // doubling quote char
      name = name.replaceAll( Pattern.quote( quote ), quote + quote );
    }
    return quote + name + quote;
  }

  @Override
  public String getQuotedValue( String value, int dataType )
  {
    if( !isQuoteableDataType( dataType ) )
    {
      return value;
    }
    if( value == null )
    {
      // A null value becomes an empty string literal, not SQL NULL.
      return "''";
    }
    StringBuilder b = new StringBuilder( value.length() + 2 );
    b.append( '\'' );
    for( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      // Each single quote is doubled, so O'Brien becomes 'O''Brien'.
      if( c == '\'' )
      {
        // doubling quote char
        b.append( '\'' );
      }
      b.append( c );
    }
    b.append( '\'' );
    return b.toString();
  }

  @Override
  public String getQuote( String name )
  {
    if( name == null )
    {
      return null;
    }
    try
    {
      if( !isIdentiferQuoteRequired( name ) )
      {
        return name;
      }
      // The quote string is fetched once and cached for this instance; clones share the cached
      // value.
      if( quote == null )
      {
        quote = dbcon.getConnection().getMetaData().getIdentifierQuoteString();
      }
      if( !quote.equals( " " ) && name.contains( quote ) )
      {
        // doubling quote char
        name = name.replace( quote, quote + quote );
      }
      return quote + name + quote;
    }
    catch( SQLException e )
    {
      // On a metadata failure the name is returned unquoted rather than throwing.
      logger.error( e );
      return name;
    }
  }

  @Override
  public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity )
      throws SQLException
  {
    String ident = "";

    if( identity )
    {
      // The identity suffix is only appended for integer and numeric types; other types ignore the
      // identity flag.
      ident = ' ' + getIdentityString();
    }

    switch( datatype )
    {
      case Types.BIT:
        return "bit";
      case Types.TINYINT:
        return "tinyint" + ident;
      case Types.SMALLINT:
        return "smallint" + ident;
      case Types.INTEGER:
        return "int" + ident;
      case Types.BIGINT:
        return "bigint" + ident;
      case Types.FLOAT:
        return "float";
      case Types.DOUBLE:
        return "double";
      case Types.REAL:
        return "real";
      case Types.NUMERIC:
        return getNumericDataType( "numeric(" + size + ',' + scale + ")", size, scale, originalName ) + ident;
      case Types.DECIMAL:
        return getNumericDataType( "decimal(" + size + ',' + scale + ")", size, scale, originalName ) + ident;
      case Types.CHAR:
        return "char(" + size + ')';
      // -8 is the JDBC NCHAR code, -10 NTEXT style long national text, -11 a GUID type and -150 a
      // variant type, as the comments elsewhere in this class name them.
      case -8:
        return "nchar(" + size + ')';
      case Types.VARCHAR:
        return "varchar(" + size + ')';
      case Types.NVARCHAR:
        return "nvarchar(" + size + ')';
      case Types.LONGVARCHAR:
        return "longvarchar";
      case -10:
        return "ntext";
      case Types.LONGNVARCHAR:
        return "ntext";
      case Types.BINARY:
        return "binary(" + size + ')';
      case Types.VARBINARY:
        return "varbinary(" + size + ')';
      case Types.LONGVARBINARY:
        return "longvarbinary";
      case Types.DATE:
        return "date";
      case Types.TIME:
        return "time";
      case Types.TIMESTAMP:
        return "timestamp";
      case Types.CLOB:
        return "clob";
      case Types.BLOB:
        return "blob";
      case Types.BOOLEAN:
        return "boolean";
      case Types.OTHER:
        return originalName;
      case -150:
        return "sql_variant";
      case -11:
        return "uniqueidentifer";
      default:
        // Any JDBC type not listed here aborts with an SQLException, so new types must be added
        // explicitly.
        throw new SQLException( "Unknown data type:" + datatype );
    }
  }

  /**
   * Get the model comparator to build a database model patch.
   * 
   * @return the comparator
   */
  public IModelComparator getModelPatchComparator()
  {
    return new IModelComparator()
    {
      @Override
      public Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos )
      {
        // The default comparator returns the source unchanged, so no patch differs from the source
        // model.
        return source;
      }
    };
  }

  @Override
  public String getIdentityString()
  {
    return "identity";
  }

  /**
   * Give subclasses the change to overwrite this function to return an individual data type.
   * 
   * @param defaultDataType default type
   * @param size length of the column,
   * @param scale number of decimal places for the column
   * @param originalName original type
   * @return the data type
   */
  protected String getNumericDataType( String defaultDataType, int size, int scale, String originalName )
  {
    return defaultDataType; // do nothing
  }

  @Override
  public boolean isQuoteableDataType( int type )
  {
    switch( type )
    {
      case Types.CHAR:
      case -8: // nchar
      case Types.VARCHAR:
      case Types.NVARCHAR:
      case Types.CLOB:
      case Types.LONGVARCHAR:
      case -10: // ntext
      case Types.LONGNVARCHAR:
      // DATE values are emitted as quoted strings, while TIME and TIMESTAMP are not.
      case Types.DATE:
        return true;
    }
    return false;
  }

  @Override
  public int getSupportedDataType( int sourceDataType )
  {
    // Maps dialect-specific types onto ones this generic class can create, for example TINYINT
    // widens to SMALLINT and NVARCHAR narrows to VARCHAR.
    switch( sourceDataType )
    {
      case -8: // nchar
        return Types.CHAR;
      case -10: // ntext
        return Types.LONGVARCHAR;
      case -11: // uniqueidentifier
        return Types.VARCHAR;
      case Types.NVARCHAR:
        return Types.VARCHAR;
      case Types.TINYINT:
        return Types.SMALLINT;
      case -150: // sql_variant
        return Types.JAVA_OBJECT;
    }
    return sourceDataType;
  }

  @Override
  public boolean supportsDefaultInCreateTable()
  {
    return true;
  }

  @Override
  public String translateDefault( String def, int datatype )
  {
    return def;
  }

  public int getTableType( String name, String type )
  {
    if( "TABLE".equals( type ) )
    {
      return TABLE;
    }
    if( "VIEW".equals( type ) )
    {
      return VIEW;
    }
    return SYSTEM;
  }

  public void prepareInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException
  {
    // do nothing
  }

  public void prepareAlter() throws SQLException
  {
    // do nothing
  }

  public void finishInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException
  {
    // do nothing
  }

  /**
   * Gets the statement, run as an update, that lets the numbering of an identity column continue after the rows
   * that were inserted with their own values, where the database does not do it itself.
   * 
   * @param tableName the table name as it stands in SQL
   * @param columnName the identity column
   * @return the statement or null
   * @throws SQLException if the quoting of the name fails
   */
  public String getContinueIdentity( String tableName, String columnName ) throws SQLException
  {
    return null;
  }

  /**
   * Returns an SQL statement that recreates the named view.
   * 
   * @param cat The catalog of the view
   * @param schema The schema of the view or null
   * @param name Name of view.
   * @return Returns an SQL statement that recreates the named view.
   * @throws SQLException When it is impossible to get view informations
   */
  public String readView( String cat, String schema, String name ) throws SQLException
  {
    throw new SQLException( "Views is not implemented for this database source." );
  }

  /**
   * Returns an SQL statement that recreates the named procedure.
   * 
   * @param cat The catalog of the procedure
   * @param schema The schema of the procedure or null
   * @param name Name of procedure.
   * @return Returns an SQL statement that recreates the named procedure.
   * @throws SQLException When it is impossible to get procedure informations
   */
  public String readProcedure( String cat, String schema, String name ) throws SQLException
  {
    PreparedStatement pr = null;
    if( schema == null )
    {
      pr = dbcon.prepareStatement( "SELECT * FROM INFORMATION_SCHEMA.ROUTINES Where ROUTINE_TYPE='PROCEDURE' AND ROUTINE_NAME = ?" );
      pr.setString( 1, name );
    }
    else
    {
      pr =
         dbcon.prepareStatement( "SELECT * FROM INFORMATION_SCHEMA.ROUTINES Where ROUTINE_TYPE='PROCEDURE' AND ROUTINE_SCHEMA = ? and ROUTINE_NAME = ?" );
      pr.setString( 1, schema );
      pr.setString( 2, name );
    }
    try
    {
      // The result set is not closed here; it is expected to go away when the statement is closed
      // in finally.
      ResultSet rs = pr.executeQuery();
      if( rs.next() )
      {
        return rs.getString( "ROUTINE_DEFINITION" );
      }
    }
    finally
    {
      dbcon.close( pr );
    }
    // Reached when no row matched; only the first matching row is ever used.
    throw new SQLException( "Routine Definition (PROCEDURE) not found for " + name );
  }

  /**
   * Returns an SQL statement that recreates the named function.
   * 
   * @param cat The catalog of the function
   * @param schema The schema of the function or null
   * @param name Name of function.
   * @return Returns an SQL statement that recreates the named function.
   * @throws SQLException When it is impossible to get function informations
   */
  public String readFunction( String cat, String schema, String name ) throws SQLException
  {
    PreparedStatement pr = null;
    if( schema == null )
    {
      pr = dbcon.prepareStatement( "SELECT * FROM INFORMATION_SCHEMA.ROUTINES Where ROUTINE_TYPE='FUNCTION' AND ROUTINE_NAME = ?" );
      pr.setString( 1, name );
    }
    else
    {
      pr = dbcon.prepareStatement( "SELECT * FROM INFORMATION_SCHEMA.ROUTINES Where ROUTINE_TYPE='FUNCTION' AND ROUTINE_SCHEMA = ? and ROUTINE_NAME = ?" );
      pr.setString( 1, schema );
      pr.setString( 2, name );
    }
    try
    {
      ResultSet rs = pr.executeQuery();
      if( rs.next() )
      {
        return rs.getString( "ROUTINE_DEFINITION" );
      }
    }
    finally
    {
      dbcon.close( pr );
    }
    throw new SQLException( "Routine Definition (FUNCTION) not found for " + name );
  }

  public boolean isNotNullable( int dbMetaNullabale, int rsMetaNullable, int datatype )
  {
    // A column counts as NOT NULL only when both the database metadata and the result set metadata
    // say so.
    return dbMetaNullabale == DatabaseMetaData.attributeNoNulls &&
           rsMetaNullable == ResultSetMetaData.columnNoNulls;
  }

  @Override
  public boolean isPrimaryKey( String cat, String schema, String name, String keyName ) throws SQLException
  {
    if( keyName == null )
    {
      return false;
    }
    // Matches by constraint name, so a keyName that is not the primary key of this table returns
    // false.
    DatabaseMetaData metaData = dbcon.getConnection().getMetaData();
    ResultSet primaryKeyRs = metaData.getPrimaryKeys( cat, schema, name );
    while( primaryKeyRs.next() )
    {
      if( keyName.equals( primaryKeyRs.getString( "PK_NAME" ) ) )
      {
        primaryKeyRs.close();
        return true;
      }
    }
    primaryKeyRs.close();
    return false;
  }

  @Override
  public ResultSet getForeignKeys( String catalog, String schema, String table ) throws SQLException
  {
    return dbcon.getConnection().getMetaData().getImportedKeys( catalog, schema, table );
  }

  /**
   * Get a name of an index that is supported in create statements and can be used as a boolean expression, when the
   * columnname is used.
   * 
   * @param indexName the name of the index
   * @return valid index name for this database
   */
  public String checkIndexName( String indexName )
  {
    return indexName;
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "tableName is analysed first" )
  public void dropTable( String tableName ) throws SQLException
  {
    try
    {
      // Exported keys come one row per column, so a multi-column key repeats; the last seen key
      // name plus table suppresses repeated drops of the same constraint.
      String fkOnTable = null;
      ResultSet rs =
                   dbcon.getConnection().getMetaData().getExportedKeys( null, null, tableName );
      while( rs.next() )
      {
        try
        {
          String fkTableName = rs.getString( "FKTABLE_NAME" );
          String fkName = rs.getString( "FK_NAME" );
          String name = fkName + "_" + fkTableName;
          if( !name.equals( fkOnTable ) )
          {
            String dropSQL = dropForeignKeySql( fkTableName, fkName );
            logger.error( dropSQL );
            // Every foreign key referencing this table is dropped first, otherwise the table drop
            // would be refused.
            dbcon.createStatement().execute( dropSQL );
          }
          fkOnTable = name;
        }
        catch( Throwable e )
        {
          // Errors are logged and swallowed at every level, so this method never reports a failed
          // drop to the caller.
          logger.error( e );
        }
      }
      try
      {
        dbcon.execute( "Drop table " + getQuoteIdentiferIfNeeded( tableName ) );
      }
      catch( Throwable ex )
      {
        logger.error( ex );
      }
    }
    catch( Throwable ex )
    {
      logger.error( ex );
    }
  }

  protected String dropForeignKeySql( String tableName, String constraintName ) throws SQLException
  {
    return "ALTER TABLE " + getQuoteIdentiferIfNeeded( tableName ) + " DROP CONSTRAINT " + getQuoteIdentiferIfNeeded( constraintName );
  }

  /**
   * Gets all names of database triggers
   * 
   * @return All names of database triggers.
   * @throws SQLException When it is impossible to get trigger informations
   */
  public ResultSet getTriggers() throws SQLException
  {
    throw new SQLException( "Trigger is not implemented for this database source." );
  }

  /**
   * if a fully qualified name is passed in, we want just the name, not fully qualified return it back.
   * 
   * @param name fully qualified name
   * @return the name of the function
   */
  @Override
  public String getSimpleName( String name )
  {
    return name;
  }

  @Override
  public boolean isProcedure( int type, String name ) throws SQLException
  {
    return type == DatabaseInfos.SYSTEM;
  }

  /**
   * Check if the entry is an user entry and not data like system information, row ids or transient values.
   * 
   * @param name the column of table name
   * @return true for user entries like column or table names
   * @throws SQLException
   */
  @Override
  public boolean isUserEntry( String name ) throws SQLException
  {
    return true;
  }

  /**
   * Get the command factory to use.
   * 
   * @return the factory
   */
  public ICommandFactory getCommandFactory()
  {
    return commandFactory;
  }

  /**
   * Default Schema if non is defined.
   * 
   * @return default schema string
   */
  public String getDefaultSchema()
  {
    return null;
  }

  /**
   * Gets the curent schema useed by the connection. This is normal the catalog of the connection.
   * 
   * @return schema name
   * @throws SQLException
   */
  public String getCurrentSchema() throws SQLException
  {
    return getDBConnection().getConnection().getCatalog();
  }

  /**
   * Gets the sequence over all database.
   * 
   * @return ResultSet with all sequence data (catalog, schema, name, type, increment and max value )
   * @throws SQLException
   */
  public ResultSet getSequences() throws SQLException
  {
    throw new SQLException( "Sequences is not implemented for this database source." );
  }

  /**
   * Get the names of the InnoDB tables.
   * 
   * @return the table names
   */
  public Set<String> getInnoDBTables()
  {
    return new HashSet<String>();
  }

  /**
   * Change the database on the connection
   * 
   * @param wrappedConnection the opend DBConnection or null
   * @param connection the connection
   * @param databaseName the name of the new database
   * @throws SQLException if the databse can not be activated
   */
  @SuppressFBWarnings( value = {"EXTERNAL_CONFIG_CONTROL", "SQL_INJECTION_JDBC"}, justification = "Database to use is client controlled" )
  public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName )
      throws SQLException
  {
    String statement = "USE " + getQuoteIdentiferIfNeeded( databaseName );
    if( wrappedConnection != null )
    {
      wrappedConnection.execute( statement );
    }
    else
    {
      try (Statement stm = connection.createStatement())
      {
        stm.execute( statement );
      }
    }

    // The catalog is set as well because the connection may not notice the USE statement; it is
    // skipped when already current.
    if( !databaseName.equals( connection.getCatalog() ) )
    {
      connection.setCatalog( databaseName );
    }
  }

  /**
   * Get the model patcher to get a column.
   * 
   * @return the model patcher
   */
  public IModelPatcher getModelPatcher()
  {
    return modelPatcher;
  }

  /**
   * Remove a starting and ending brace or another character.
   * 
   * @param chstart character at the beginning
   * @param chend character at the ending
   * @param val the data to modify
   * @return the modified value string
   */
  protected String removeStartingAndEndingCharacter( char chstart, char chend, String val )
  {
    // Strips repeated pairs, so "((x))" becomes "x"; a single character or unmatched ends stop the
    // loop.
    while( val.length() > 1 && val.charAt( 0 ) == chstart && val.charAt( val.length() - 1 ) == chend )
    {
      val = val.substring( 1, val.length() - 1 );
    }
    return val;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    DatabaseInfos dbclone = (DatabaseInfos)super.clone();
    // The connection is cloned so the copy does not share it, but commandFactory and modelPatcher
    // still refer to this instance's objects.
    dbclone.setDBConnection( (DBConnection)getDBConnection().clone() );
    return dbclone;
  }

  public String modifyContent( NodeFactory.TAG tag, String content )
  {
    return content;
  }

  @Override
  public String getDBMSTypeName()
  {
    return "GENERAL";
  }

  public Object convertData( Object data, int type )
  {
    switch( type )
    {
      case Types.BLOB:
      case Types.BINARY:
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
        if( data == null )
        {
          // Null binary data becomes an empty byte array so inserts never pass null for these
          // types.
          data = new byte[0];
        }
        break;
    }
    return data;
  }

  public String getDefaultStringByType( final int type )
  {
    switch( type )
    {
      case Types.VARCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CHAR:
      case -8: // nchar
      case Types.CLOB:
      case Types.LONGVARCHAR:
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
      case Types.BLOB:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.LONGVARBINARY:
      case -10: // ntext
        return "";
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.NUMERIC:
      case Types.DECIMAL:
        return "0";
      case Types.OTHER:
        return "";
      case Types.BOOLEAN:
        return "FALSE";
      default:
        return "";
    }
  }

  /**
   * Determin the schema for an xml node.
   * 
   * @param element the xml node
   * @return the schema name
   */
  private String getSchema( Node element )
  {
    // A schema on the diff source takes priority over the node's own schema parameter.
    if( element.getDiffSource() != null )
    {
      String schema = element.getDiffSource().getParameter( "schema" );
      if( schema != null )
      {
        return getQuote( schema );
      }
    }
    String schema = element.getParameter( "schema" );
    if( schema != null && !"#removed#".equals( schema ) )
    {
      return getQuote( schema );
    }
    return null;
  }

  /**
   * Add a schema prefix to an xml node content. The method check the current node and its parent for the schema
   * parameter.
   * 
   * @param b the builder to modify.
   * @param element the xml node
   */
  @Override
  public void appendSchema( StringBuilder b, Node element )
  {
    if( element == null )
    {
      return;
    }
    String schema = getSchema( element );
    if( schema != null )
    {
      b.append( schema ).append( '.' );
    }
  }

  /**
   * Add a schema prefix to an xml node content. The method check the current node and its parent for the schema
   * parameter.
   * 
   * @param element the xml node
   * @return the schema prefix string
   */
  @Override
  public String getSchemaPrefix( Node element )
  {
    if( element == null )
    {
      return null;
    }
    String schema = getSchema( element );
    return schema != null ? schema + "." : "";
  }

  /**
   * Generate the name of db table including a possible schema.
   * 
   * @param tableName Tablename without schema
   * @param tableNode the DOM node
   * @return Tablename possible including schema.
   */
  public String getTableName( String tableName, Node tableNode )
  {
    String resultingname = tableName;
    String schema = tableNode.getRecentValue( "schema" );
    if( schema != null )
    {
      // A name already starting with "schema." is left as is, so "dbo.t" with schema dbo stays
      // "dbo.t" and is not prefixed twice.
      if( resultingname.startsWith( schema + "." ) )
        return resultingname;
      else
        resultingname = schema + "." + resultingname;
    }
    return resultingname;
  }

  /**
   * Returns a type/implementation id.
   */
  @Override
  public int getTypeID()
  {
    return 0;
  }

  /**
   * Generate the sql command for a foreign key onupdate/ can delete declaration.
   * 
   * @param type the type
   * @param action the acation
   * @return the sql string
   */
  public String getOnChangeDirective( IDatabaseInfos.REFERENCE_PARAM type, NodeReference.onChange action )
  {
    // A missing type or action gives an empty clause, so no ON DELETE or ON UPDATE is written.
    if( type == null || action == null )
    {
      return "";
    }

    StringBuilder b = new StringBuilder();

    if( type == IDatabaseInfos.REFERENCE_PARAM.ondelete )
    {
      b.append( " ON DELETE " );
    }
    else
    {
      b.append( " ON UPDATE " );
    }

    b.append( action.toString() );

    return b.toString();
  }

  /**
   * Get a string representation of the default value for the onupdate/ can delete declaration.
   * 
   * @param type the type
   * @return the action
   */
  public String getDefaultForOnChange( IDatabaseInfos.REFERENCE_PARAM type )
  {
    switch( type )
    {
      case ondelete:
        return NodeReference.onChange.noaction.name();
      case onupdate:
        return NodeReference.onChange.noaction.name();
    }

    return null;
  }

}
