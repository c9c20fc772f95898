package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.MySQLCommandFactory;
import com.inet.dbupdater.databases.modelpatch.IModelPatcher;
import com.inet.dbupdater.databases.modelpatch.MySQLModelPatcher;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.MySQLPatcher;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class DatabaseInfosMySQL extends DatabaseInfos {


  public DatabaseInfosMySQL( DBConnection dbcon ) {
    super( dbcon );
  }

  @Override
  protected ICommandFactory createCommandFactory() {
    return new MySQLCommandFactory( this );
  }

  @Override
  protected IModelPatcher createModelPatcher() {
    return new MySQLModelPatcher();
  }

  /**
   * this is the most generic way to select the database
   * 
   * @param wrappedConnection the wrapped connection to execute the statement on, can be null
   * @param connection the connection to use
   * @param databaseName the database name to use
   * @throws SQLException
   */
  @Override
  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "access only possible with server credentials" )
  public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName )
                  throws SQLException
  {
    // The name is passed through getQuoteIdentiferIfNeeded so a database name that needs quoting
    // still forms a valid USE statement.
    String statement = "USE " + getQuoteIdentiferIfNeeded( databaseName );
    if( wrappedConnection != null ) {
      wrappedConnection.execute( statement );
    } else {
      try (Statement stm = connection.createStatement()) {
        stm.execute( statement );
      }
    }
    // now set this to update DBMetaInfo also
    try {
      // The schema is only set when it differs, so the driver call is skipped when the connection
      // already points at this database.
      if( !databaseName.equals( connection.getSchema() ) ) {
        connection.setSchema( databaseName );
      }
      // older drivers do not implement setSchema
    } catch( AbstractMethodError ex ) {
    }

  }

  @Override
  public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity )
                  throws SQLException
  {
    switch( datatype ) {
      case Types.LONGNVARCHAR:
        return "text";
      case -10:
        return "text";
      case Types.NVARCHAR:
        return "varchar(" + size + ')';
      case Types.ROWID:
        break;
      case Types.LONGVARBINARY:
      case Types.BLOB:
        return "longblob";
      case Types.LONGVARCHAR:
        // use explicit the mysql longtext to prevent 65535 limitation
        if( size == 65535 ) {
          return "text";
        }
        return "longtext";
      case Types.TIMESTAMP:
        // support MySQL names for null timestamp functions
        if( originalName != null ) {
          return originalName.toLowerCase();
        }
        break;
      case Types.CLOB:
        return "longtext";
      case Types.VARCHAR:
        // PostgreSQL reports text as varchar of 2147483647, more than a MySQL varchar holds
        return size > 65535 ? "longtext" : "varchar(" + size + ')';
      default:
        // Identity columns get AUTO_INCREMENT appended here only; the explicit cases above never
        // add it.
        return super.getDestDataType( datatype, size, scale, originalName, false ) + ( identity ? " AUTO_INCREMENT" : "" );
    }
    // Reached by ROWID and by TIMESTAMP without an original name, both stored as varchar of the
    // given size.
    return "varchar(" + size + ')';
  }

  @Override
  public IModelComparator getModelPatchComparator() {
    return new MySQLPatcher();
  }

  @Override
  public String readView( String cat, String schema, String name ) throws SQLException {
    PreparedStatement pr = null;
    if( cat == null ) {
      pr = getDBConnection().prepareStatement( "SELECT * FROM INFORMATION_SCHEMA.VIEWS Where TABLE_NAME = ?" );
      pr.setString( 1, name );
    } else {
      pr = getDBConnection()
          .prepareStatement( "SELECT * FROM INFORMATION_SCHEMA.VIEWS Where TABLE_SCHEMA = ? and TABLE_NAME = ?" );
      pr.setString( 1, cat );
      pr.setString( 2, name );
    }
    try {
      ResultSet rs = pr.executeQuery();
      if( rs.next() ) {
        String viewdev = rs.getString( "VIEW_DEFINITION" );
        // An empty definition is treated like a missing one, so callers never get a blank view
        // body.
        if( viewdev == null || viewdev.length() == 0 ) {
          throw new SQLException( "View Definition not readable: " + name );
        }
        String quote = getDBConnection().getConnection().getMetaData().getIdentifierQuoteString();
        // cut qualifier
        String catalog = cat;
        if( catalog == null ) {
          catalog = getDBConnection().getConnection().getCatalog();
        }
        if( ( catalog == null || catalog.length() == 0 ) && getDBConnection().getDatabaseName() != null ) {
          catalog = getDBConnection().getDatabaseName();
        }
        // Strips the catalog qualifier, quoted or not and in given or lower case, so the stored
        // view text does not name a specific database. The catalog is used unescaped inside the
        // regular expression, so characters such as a dot in it act as regex syntax.
        viewdev = viewdev.replaceAll( "[" + quote + "]?(" + catalog + "|" + catalog.toLowerCase() + ")[" + quote
            + "]?\\.", "" );
        viewdev = viewdev.replace( "/* ALGORITHM=UNDEFINED */", "" );
        viewdev = viewdev.replace( "_latin1", "" );
        return viewdev;
      }
    } finally {
      getDBConnection().close( pr );
    }
    // Reached only when no row matched the view name.
    throw new SQLException( "View Definition not found for " + name );
  }

  @Override
  public Set<String> getInnoDBTables() {
    try {
      String sql = "SELECT table_name FROM INFORMATION_SCHEMA.TABLES WHERE engine = 'innodb' AND table_schema = "
                   + getQuotedValue( getDBConnection().getDatabaseName(), Types.VARCHAR );
      Set<String> tables = new HashSet<String>();
      try (ResultSet rs = getDBConnection().executeQuery( sql )) {
        while (rs.next()) {
          tables.add( rs.getString( 1 ) );
        }
      }
      return tables;
    } catch( Exception e ) {
      return new HashSet<String>();
    }
  }

  @Override
  public void dropTable( String tableName ) throws SQLException {
    // Foreign key checks are switched off so a table referenced by others can be dropped; if the
    // drop throws, the reset below is skipped and checks stay off for the session.
    getDBConnection().execute( "SET FOREIGN_KEY_CHECKS=0" );
    super.dropTable( tableName );
    getDBConnection().execute( "SET FOREIGN_KEY_CHECKS=1" );
  }

  @Override
  protected String dropForeignKeySql(String tableName,String constraintName) throws SQLException {
    return "ALTER TABLE "+getQuoteIdentiferIfNeeded( tableName )+" DROP FOREIGN KEY "+getQuoteIdentiferIfNeeded( constraintName );
  }

  @Override
  public ResultSet getTriggers() throws SQLException {
    return getDBConnection().executeQuery( "SHOW TRIGGERS" );
  }

  @Override
  public ResultSet getSequences() throws SQLException {
    return null; // Mysql has no sequences
  }

  @Override
  public void prepareInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException {
    Statement st = getDBConnection().getConnection().createStatement();
    // NO_AUTO_VALUE_ON_ZERO keeps an inserted 0 in an AUTO_INCREMENT column instead of generating
    // a new value, so copied rows keep their ids.
    st.execute( "set session sql_mode = NO_AUTO_VALUE_ON_ZERO" );
    getDBConnection().close( st );
  }

  @Override
  public void prepareAlter() throws SQLException {
    // Does not hurt even if no identity field exist
    getDBConnection().execute( "set session sql_mode = NO_AUTO_VALUE_ON_ZERO" );
  }

  @Override
  public void finishInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException {
    // Does not hurt if identity field exist
    Statement st = getDBConnection().getConnection().createStatement();
    // Resets sql_mode to empty, which clears every mode of the session, not only the one set
    // before the insert.
    st.execute( "set session sql_mode = ''" );
    getDBConnection().close( st );
  }

  @Override
  public String translateDefault( String def, int datatype ) {
    if( def == null ) {
      return null;
    }
    // check for Char setting in brackets. mysql did not detect the type, needed i.e. for 'M' to bit(1) 
    if( datatype == Types.BIT && def.length() == 1 && !Character.isDigit( def.charAt( 0 ) ) ) {
      // A single character default for a BIT column, other than a digit such as the 0 of a BOOLEAN,
      // becomes its character code as a decimal string, e.g. 'M' gives "77", which later converts to true.
      return Integer.toString( def.charAt( 0 ) );// the SQL code to convert to bool will exact the value from string, the ASCIR code of M is 77 --> true 
    }
    return def.trim();
  }

  @Override
  public boolean isQuoteableDataType( int type ) {
    switch( type ) {
      case Types.TIMESTAMP:
      case Types.TIME:
        return true;
    }
    return super.isQuoteableDataType( type );
  }

  @Override
  public String getQuotedValue( String value, int dataType ) {
    switch( dataType ) {
      case Types.TIMESTAMP:
      case Types.TIME:
        if( value != null ) {
          // Upper-casing lets current_timestamp or null in any case pass through unquoted as
          // keywords.
          value = value.toUpperCase();
          // check for mysql timestamp func (MariaDB gives it as current_timestamp())
          if( "CURRENT_TIMESTAMP".equals( value ) || "CURRENT_TIMESTAMP()".equals( value ) || "NULL".equals( value ) ) {
            return value;
          }
        }
    }
    return super.getQuotedValue( value, dataType );
  }

  @Override
  public String modifyContent( NodeFactory.TAG tag, String content ) {
    if( tag == NodeFactory.TAG.view ) {
      // we want all braces in the FROM clause to be removed FROM (e.q...- (joins)) -> FROM e.q...
      if( content != null ) {
        int fromPos = content.toLowerCase().indexOf( " from " );
        int wherePos = content.toLowerCase().indexOf( " where " );
        if( wherePos == -1 ) {
          // Without a WHERE, the cleaned range runs to the end of the content.
          wherePos = content.length();
        }
        if( fromPos >= 0 && wherePos >= 0 ) {
          String fromClause = content.substring( fromPos, wherePos );
          // Removes every round bracket between FROM and WHERE, including those of function calls
          // in that range.
          String fromReplaced = fromClause.replaceAll( "[\\(\\)]", "" );
          return content.substring( 0, fromPos ) + fromReplaced + content.substring( wherePos );
        }
      }
    }
    return super.modifyContent( tag, content );
  }

  @Override
  public String getDBMSTypeName() {
    return "MySQL";
  }

  @Override
  public Object convertData( Object data, int type ) {
    return super.convertData( data, type );
  }

  @Override
  public String getDefaultStringByType( int type ) {
    switch( type ) {
      case Types.BOOLEAN:
        return "0";
    }
    return super.getDefaultStringByType( type );
  }

  @Override
  public int getTypeID() {
    // Fixed identifier of this database type.
    return 4;
  }

  @Override
  boolean isIdentiferQuoteRequired(String name ) throws SQLException{
    return super.isIdentiferQuoteRequired( name );
  }
}
