package com.inet.dbupdater.databases;

import com.inet.dbupdater.dbconnection.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseInfosPostgreSQL extends DatabaseInfos {

  public DatabaseInfosPostgreSQL( DBConnection dbcon ) {
    super( dbcon );
  }

  @Override
  public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity )
                  throws SQLException
  {
    if( identity ) {
      // Any identity column becomes SERIAL, whatever its declared type or size.
      return "SERIAL"; // identity always integer and autoincremented
    }

    // identity is always false here, so no suffix is ever appended.
    return super.getDestDataType( datatype, size, scale, originalName, false ) + ( identity ? " AUTO_INCREMENT" : "" );
  }

  @Override
  public ResultSet getSequences() throws SQLException {
    return null;
  }

  @Override
  public String getDBMSTypeName() {
    return "Postgre";
  }
}
