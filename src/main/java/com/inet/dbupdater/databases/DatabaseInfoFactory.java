package com.inet.dbupdater.databases;

import com.inet.dbupdater.dbconnection.DBConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory to create the correct DatabaseInfos.
 */
public class DatabaseInfoFactory
{
  /**
   * Unknown database
   */
  public final static int GENERIC = 0;

  /**
   * Database is SmallSQL
   */
  public final static int SMALLSQL = 1;

  /**
   * Database is Microsoft Access
   */
  public final static int MS_ACCESS = 2;

  /**
   * Database is Microsoft SQL Server
   */
  public final static int MS_SQL = 3;

  /**
   * Database is MySQL
   */
  public final static int MYSQL = 4;

  /**
   * Database is Oracle
   */
  public final static int ORACLE = 5;

  /**
   * Database is PostgreSQL
   */
  public final static int POSTGRESQL = 6;

  /**
   * Gets the type of database. All types are defined by DatabaseInfoFactory.XYZ
   * 
   * @param con The connection.
   * @return A value like DatabaseInfoFactory.XYZ or -1 if the type is unknown.
   * @throws SQLException When it is impossible to get meta data information from current connection.
   */
  public static int getDatabaseType( Connection con ) throws SQLException
  {
    // A missing connection is reported as SQLException so callers that fall back on SQLException
    // also cover this case.
    if( con == null )
    {
      throw new SQLException( "Database connection not available." );
    }
    String db = con.getMetaData().getDatabaseProductName();
    return getDatabaseType( db );
  }

  /**
   * Converts the String from Connection.getMetaData().getDatabaseProductName() to a type like DatabaseInfoFactory.XYZ.
   * 
   * @param db The return value from Connection.getMetaData().getDatabaseProductName().
   * @return The type of database. All types are defined by DatabaseInfoFactory.XYZ or -1 if the type is unknown.
   */
  public static int getDatabaseType( String db )
  {
    // Null maps to -1, which getDatabaseInfos does not match and so treats like GENERIC.
    if( db == null )
    {
      return -1; // unknown
    }
    // Product names are compared in upper case, so "MySQL" and "MYSQL" both match.
    db = db.toUpperCase();
    if( "SMALLSQL".equals( db ) )
    {
      return DatabaseInfoFactory.SMALLSQL;
    }
    if( "ACCESS".equals( db ) )
    {
      return DatabaseInfoFactory.MS_ACCESS;
    }
    if( "MICROSOFT SQL SERVER".equals( db ) )
    {
      return DatabaseInfoFactory.MS_SQL;
    }
    if( "MYSQL".equals( db ) )
    {
      return MYSQL;
    }
    if( "POSTGRESQL".equals( db ) )
    {
      return POSTGRESQL;
    }
    // Oracle is matched by prefix because its product name may carry a suffix; all others must
    // match exactly.
    if( db.startsWith( "ORACLE" ) )
    {
      return ORACLE;
    }
    // Any unrecognised product, including SmallSQL in getDatabaseInfos, gets the generic
    // DatabaseInfos.
    return DatabaseInfoFactory.GENERIC;
  }

  /**
   * Gets special functions for a type of database. All types are defined by DatabaseInfoFactory.XYZ.
   * 
   * @param databaseType Type of database, defined by DatabaseInfoFactory.XYZ.
   * @param dbcon The connection.
   * @return database info
   */
  public static DatabaseInfos getDatabaseInfos( int databaseType, DBConnection dbcon )
  {
    switch( databaseType )
    {
      case MS_ACCESS: {
        return new DatabaseInfosMsAccess( dbcon );
      }
      case MS_SQL:
        return new DatabaseInfosMsSQL( dbcon );
      case MYSQL:
        return new DatabaseInfosMySQL( dbcon );
      case ORACLE:
        return new DatabaseInfosOracle( dbcon );
      case POSTGRESQL:
        return new DatabaseInfosPostgreSQL( dbcon );
    }
    // GENERIC, SMALLSQL, -1 and any other value fall through to the generic implementation.
    return new DatabaseInfos( dbcon );
  }

}
