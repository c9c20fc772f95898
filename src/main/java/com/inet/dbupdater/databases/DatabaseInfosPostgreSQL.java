package com.inet.dbupdater.databases;

import com.inet.dbupdater.dbconnection.DBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

public class DatabaseInfosPostgreSQL extends DatabaseInfos {

  public DatabaseInfosPostgreSQL( DBConnection dbcon ) {
    super( dbcon );
  }

  @Override
  public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity )
                  throws SQLException
  {
    if( identity ) {
      // An identity column becomes BIGSERIAL if it is a bigint, else SERIAL.
      return datatype == Types.BIGINT ? "BIGSERIAL" : "SERIAL"; // identity always integer and autoincremented
    }

    switch( datatype ) {
      // the types that PostgreSQL names otherwise or lacks
      case Types.BIT:
        return "boolean";
      case Types.TINYINT:
        return "smallint";
      case Types.DOUBLE:
        return "double precision";
      case Types.VARCHAR:
      case Types.NVARCHAR:
        return size > 10485760 ? "text" : "varchar(" + size + ')';
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case -10: // ntext
        return "text";
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        return "bytea";
      case -11: // guid
        return "uuid";
    }
    // identity is always false here, so no suffix is ever appended.
    return super.getDestDataType( datatype, size, scale, originalName, false ) + ( identity ? " AUTO_INCREMENT" : "" );
  }

  @Override
  public String translateDefault( String def, int datatype ) {
    // PostgreSQL gives defaults as casts, e.g. 'none'::character varying; serial columns have nextval(...)
    if( def.startsWith( "nextval(" ) ) {
      return "";
    }
    def = def.replaceAll( "::[a-z ]+$", "" ).trim();
    if( def.length() > 1 && def.startsWith( "'" ) && def.endsWith( "'" ) ) {
      def = def.substring( 1, def.length() - 1 ).replace( "''", "'" );
    }
    return def;
  }

  @Override
  public String getQuoteIdentiferIfNeeded( String name ) throws SQLException {
    return super.getQuoteIdentiferIfNeeded( folded( name ) );
  }

  @Override
  public String getQuote( String name ) {
    return super.getQuote( folded( name ) );
  }

  /**
   * PostgreSQL folds a name that it takes unquoted to lower case. Such a name that is quoted as a keyword, e.g. the
   * column Release of a MariaDB database, is folded too, so that it is the name that the unquoted SQL means.
   */
  private static String folded( String name ) {
    return name != null && name.matches( "\\w+" ) ? name.toLowerCase( Locale.ROOT ) : name;
  }

  @Override
  public boolean isQuoteableDataType( int type ) {
    // bit values are written as booleans, see getQuotedValue
    return type == Types.BIT || super.isQuoteableDataType( type );
  }

  @Override
  public String getQuotedValue( String value, int dataType ) {
    if( dataType == Types.BIT && value != null ) {
      // other products' bit values, e.g. MariaDB's b'1', 1 or b'0', become PostgreSQL's true or false
      return Boolean.toString( !value.matches( "(?i)b?'?0*'?|false" ) );
    }
    if( dataType == Types.TIMESTAMP && "current_timestamp()".equalsIgnoreCase( value ) ) {
      // MariaDB's current time default, which PostgreSQL knows without the brackets
      return "CURRENT_TIMESTAMP";
    }
    return super.getQuotedValue( value, dataType );
  }

  @Override
  public void finishInsertInto( String tableName, ResultSetMetaData rs ) throws SQLException {
    // the sequences of serial columns continue after the copied rows
    for( int i = 1; i <= rs.getColumnCount(); i++ ) {
      if( rs.isAutoIncrement( i ) ) {
        getDBConnection().executeUpdate( getContinueIdentity( tableName, rs.getColumnName( i ) ) );
      }
    }
  }

  @Override
  public String getContinueIdentity( String tableName, String columnName ) throws SQLException {
    // a block, as the statements of data and alterations run as updates, which return no rows; the names are
    // identifiers of the structure, which pg_get_serial_sequence takes as text. A sequence starts at 1: without
    // a row above 0 it is set to 1, not yet called, so that the next row gets 1
    String column = getQuoteIdentiferIfNeeded( columnName );
    return "DO $$BEGIN PERFORM setval(pg_get_serial_sequence(" + getQuotedValue( tableName, Types.VARCHAR ) + ", " + getQuotedValue( folded( columnName ), Types.VARCHAR )
           + "), greatest(max(" + column + "), 1), coalesce(max(" + column + "), 0) > 0) FROM " + tableName + "; END$$";
  }

  @Override
  public ResultSet getSequences() throws SQLException {
    return null;
  }

  @Override
  public String readView( String cat, String schema, String name ) throws SQLException {
    try (PreparedStatement pr = getDBConnection().getConnection()
                    .prepareStatement( "SELECT view_definition FROM information_schema.views WHERE table_schema = ? AND table_name = ?" )) {
      pr.setString( 1, schema );
      pr.setString( 2, name );
      try (ResultSet rs = pr.executeQuery()) {
        if( rs.next() && rs.getString( 1 ) != null ) {
          return rs.getString( 1 );
        }
      }
    }
    throw new SQLException( "View Definition not found for " + name );
  }

  @Override
  public ResultSet getTriggers() throws SQLException {
    // triggers are not read for PostgreSQL
    return null;
  }

  @Override
  public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName ) throws SQLException {
    // PostgreSQL has no USE: the database is the one that the URL names.
    if( !databaseName.equals( connection.getCatalog() ) ) {
      throw new SQLException( "Connected to database " + connection.getCatalog() + ", not " + databaseName );
    }
  }

  @Override
  public int getTypeID() {
    return DatabaseInfoFactory.POSTGRESQL;
  }

  @Override
  public String getDBMSTypeName() {
    return "PostgreSQL";
  }
}
