/*
 * Adapts the generic database handling to Oracle: it maps JDBC type codes to Oracle column types,
 * reads the source of functions, procedures and views from the data dictionary views, and builds
 * the ON DELETE clauses of references. Most dictionary queries filter on the owner that
 * getDefaultSchema derives: the database name, or else the JDBC user, in upper case. Foreign keys
 * are read in one query for a whole schema on the first getForeignKeys call, kept in
 * allReferences, and later calls for single tables are answered from that map without querying
 * again.
 */
package com.inet.dbupdater.databases;

import com.inet.dbupdater.data.ListResultSet;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.OracleCommandFactory;
import com.inet.dbupdater.databases.modelpatch.IModelPatcher;
import com.inet.dbupdater.databases.modelpatch.OracleModelPatcher;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.NodeReference;
import com.inet.dbupdater.model.OraclePatcher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class DatabaseInfosOracle extends DatabaseInfos {

  /**
   * Column labels of the result set that getForeignKeys returns; the select list of its query
   * yields the same columns in the same order, so value i of a cached row belongs to label i.
   */
  private static final String[] COLUMN_NAMES = new String[] { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME",
      "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE",
      "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };

  /**
   * JDBC type of each label in COLUMN_NAMES, position by position; both arrays must keep the same
   * length of 14.
   */
  private static final int[] COLUMN_TYPES = new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
      Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER,
      Types.VARCHAR, Types.VARCHAR, Types.INTEGER };

  /**
   * Null until the first getForeignKeys call; then maps the name of each referencing table (column
   * 7, FKTABLE_NAME) to its rows of 14 values.
   */
  private Map<String, List<Object[]>> allReferences;

  public DatabaseInfosOracle( DBConnection dbcon ) {
    super( dbcon );
  }

  @Override
  protected IModelPatcher createModelPatcher() {
    return new OracleModelPatcher();
  }

  @Override
  protected ICommandFactory createCommandFactory() {
    return new OracleCommandFactory( this );
  }

  /**
   * @return the owner schema name of the objects
   */
  @Override
  public String getDefaultSchema() {
    // Oracle stores unquoted names in upper case, so the name is upper-cased to match the OWNER
    // columns of the dictionary views; without a database name the user's own schema is taken,
    // which then needs a non-null JDBC user.
    String dbname = getDBConnection().getDatabaseName();
    if( dbname != null ) {
      return dbname.toUpperCase();
    }
    return getDBConnection().getJdbcUser().toUpperCase();
  }

  /**
   * Oracle identifer can only be 30 chars
   */
  @Override
  public String checkIndexName( String indexName ) {
    // Names are cut to their first 30 characters, e.g. a 34-character name loses its last 4; two
    // names that agree in those 30 characters then become equal.
    return indexName.length() > 30 ? indexName.substring( 0, 30 ) : indexName;
  }

  @Override
  public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity )
                  throws SQLException
  {
    switch( datatype ) {
      case Types.BIT:
        return "number(1)"; //$NON-NLS-1$

      case Types.TINYINT:
        return "number(" + size + ')';

      case Types.SMALLINT:
        return "number(" + size + ')';

      case Types.INTEGER:
        return "number(" + size + ')';

      case Types.BIGINT:
        return "number(" + size + ')';

      case Types.REAL:
      case Types.DOUBLE:
      case Types.DECIMAL:
        // These three share one form with precision and scale, e.g. size 10 and scale 2 give
        // number(10,2).
        return "number(" + size + "," + scale + ")"; //$NON-NLS-1$

      case Types.NVARCHAR:
        return "varchar2(" + size + ')'; //$NON-NLS-1$

      case Types.ROWID:
        return "varchar2(" + size + ')'; //$NON-NLS-1$

      case -11:
        return "uniqueidentifer";

      case Types.LONGVARCHAR:
        return "long varchar"; //$NON-NLS-1$

      case Types.LONGNVARCHAR:
        return "long varchar"; //$NON-NLS-1$

      case -10:
        return "long varchar"; //$NON-NLS-1$

      case Types.VARBINARY:
        return "raw(" + size + ")"; //$NON-NLS-1$

      case Types.LONGVARBINARY:
        return "long raw";

      case Types.TIME:
        return "date";

      // A size of 7 counts as a date without fractional seconds and maps to date; any other size,
      // e.g. 11, keeps timestamp.
      case Types.TIMESTAMP:
        // do this only if the field contain no time (length = 7 then its Date and
        // time else date only)
        if( size == 7 ) {
          return "date";
        }
        return "timestamp";

    }
    // Types not handled above, such as the plain character types, use the base mapping with the
    // identity flag passed on.
    return super.getDestDataType( datatype, size, scale, originalName, identity );
  }

  @Override
  public IModelComparator getModelPatchComparator() {
    return new OraclePatcher();
  }

  @Override
  public String translateDefault( String def, int datatype ) {
    // The default must not be null. Tabs and line breaks become spaces only for the search, which
    // keeps the length, so idx points into def: "x\tAS y" finds " as " at 1 and keeps the text
    // from 5, giving "y".
    def = def.trim();
    int idx = def.toLowerCase().replace( '\n', ' ' ).replace( '\t', ' ' ).indexOf( " as " );
    if( idx > 0 ) {
      def = def.substring( idx + 4 );
    }
    def = removeStartingAndEndingCharacter( '\'', '\'', def );
    return def;
  }

  /**
   * Determine if a Objectname is ment a Procedure or a Function. Stored Procedure and
   * Function in Oracle are of the same type (Object),
   * so we need to check that via the View @link{all_source}
   */
  @Override
  public boolean isProcedure( int type, String name ) throws SQLException {
    // Only the first source row decides; if the name has no rows in the owner schema, or the query
    // fails and is logged, the base class decides.
    PreparedStatement pr = getDBConnection().prepareStatement( "SELECT TYPE FROM all_source WHERE NAME = ? AND OWNER = ?" );
    try {
      pr.setString( 1, name );
      pr.setString( 2, getDefaultSchema() );
      ResultSet rs = pr.executeQuery();
      if( rs.next() ) {
        String string = rs.getString( "TYPE" );
        return string != null && string.trim().equalsIgnoreCase( "PROCEDURE" );
      }
    } catch( SQLException sqle ) {
      logger.error( sqle );
    } finally {
      getDBConnection().close( pr );
    }
    return super.isProcedure( type, name );
  }

  @Override
  public String readFunction( String cat, String schema, String name ) throws SQLException {
    PreparedStatement pr = null;
    // The source lines are appended in LINE order to rebuild the whole text; cat is unused and
    // schema is the owner filter, and no rows at all give a SQLException.
    pr = getDBConnection().prepareStatement(
                                               "SELECT TEXT FROM all_source WHERE TYPE='FUNCTION' AND NAME = ? AND OWNER = ? ORDER BY LINE" );
    pr.setString( 1, name );
    pr.setString( 2, schema );
    StringBuffer buffer = new StringBuffer();
    try {
      ResultSet rs = pr.executeQuery();
      while( rs.next() ) {
        buffer.append( rs.getString( "TEXT" ) );
      }
    } finally {
      getDBConnection().close( pr );
    }
    if( buffer.length() == 0 ) {
      throw new SQLException( "Column 'TEXT' (FUNCTION) not found for " + name );
    }
    return buffer.toString();
  }

  @Override
  public String readProcedure( String cat, String schema, String name ) throws SQLException {
    PreparedStatement pr = null;
    // Same as readFunction, but for rows of TYPE PROCEDURE.
    pr = getDBConnection().prepareStatement(
                                               "SELECT TEXT FROM all_source WHERE TYPE='PROCEDURE' AND NAME = ? AND OWNER = ? ORDER BY LINE" );
    pr.setString( 1, name );
    pr.setString( 2, schema );
    StringBuffer buffer = new StringBuffer();
    try {
      ResultSet rs = pr.executeQuery();
      while( rs.next() ) {
        buffer.append( rs.getString( "TEXT" ) );
      }
    } finally {
      getDBConnection().close( pr );
    }
    if( buffer.length() == 0 ) {
      throw new SQLException( "Column 'TEXT' (PROCEDURE) not found for " + name );
    }
    return buffer.toString();
  }

  @Override
  public String readView( String cat, String schema, String name ) throws SQLException {
    // Only the first row is read and its TEXT is returned as stored; a view with no row for this
    // owner gives a SQLException.
    PreparedStatement pr = getDBConnection().prepareStatement( "SELECT TEXT FROM ALL_VIEWS WHERE VIEW_NAME = ? AND OWNER = ?" );
    try {
      pr.setString( 1, name );
      pr.setString( 2, schema );
      ResultSet rs = pr.executeQuery();
      if( rs.next() ) {
        return rs.getString( "TEXT" );
      }
    } finally {
      getDBConnection().close( pr );
    }
    throw new SQLException( "View TEXT not found for " + name );
  }

  @Override
  public ResultSet getTriggers() throws SQLException {
    // The aliases are double-quoted so that Oracle keeps their mixed case instead of upper-casing
    // them, letting callers read the columns by these labels.
    return getDBConnection().executeQuery( "SELECT "
        + "OWNER \"Schema\", TRIGGER_NAME \"Trigger\", TRIGGER_TYPE \"Timing\", "
        + "TRIGGERING_EVENT \"Event\", TABLE_NAME \"Table\", TRIGGER_BODY "
        + "\"Statement\" FROM all_triggers WHERE OWNER = '" + getDefaultSchema()
        + "'" );
  }

  @Override
  public boolean isUserEntry( String name ) throws SQLException {
    // A count query always yields one row, so a name with no procedure or function gives false
    // here; the base class is asked only after a logged SQLException.
    PreparedStatement pr = getDBConnection()
        .prepareStatement( "SELECT count(NAME) FROM ALL_SOURCE WHERE NAME = ? AND OWNER = ? AND TYPE IN ('PROCEDURE', 'FUNCTION')" );
    try {
      pr.setString( 1, name );
      pr.setString( 2, getDefaultSchema() );
      ResultSet rs = pr.executeQuery();
      if( rs.next() ) {
        return rs.getInt( 1 ) >= 1;
      }
    } catch( SQLException sqle ) {
      logger.error( sqle );
    } finally {
      getDBConnection().close( pr );
    }
    return super.isUserEntry( name );
  }

  @Override
  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "constant sql" )
  public ResultSet getSequences() throws SQLException {
    // Lists the sequences whose owner is the default schema; the caller gets the open result set.
    return getDBConnection().createStatement()
        .executeQuery( "SELECT * FROM all_sequences WHERE SEQUENCE_OWNER = '" + getDefaultSchema() + "'" );
  }

  /**
   * this method will make a ALTER SESSION on the connection <b>AND</b> it sets the Catalog 
   * 
   * @param wrappedConnection the wrapped connection to execute the statement on, can be null
   * @param connection the connection to use
   * @param databaseName the database name to use
   * @throws SQLException
   */
  @Override
  @SuppressFBWarnings( value = { "EXTERNAL_CONFIG_CONTROL", "SQL_INJECTION_JDBC" }, justification = "access only possible with server credentials" )
  public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName )
                  throws SQLException
  {
    // The name is appended unquoted, so Oracle resolves it as usual for identifiers; the statement
    // runs on the wrapper when one is given, else on a short-lived statement of the raw
    // connection.
    String statement = "ALTER SESSION SET CURRENT_SCHEMA = " + databaseName;
    if( wrappedConnection != null ) {
      wrappedConnection.execute( statement );
    } else {
      try (Statement stm = connection.createStatement()) {
        stm.execute( statement );
      }
    }
    // The catalog is set on the raw connection in both cases, after the session schema has
    // changed.
    connection.setCatalog( databaseName );
  }

  @Override
  public String getDBMSTypeName() {
    return "Oracle";
  }

  @Override
  public String getDefaultStringByType( int type ) {
    switch( type ) {
      // Every date and time type defaults to the database's current date.
      case Types.TIMESTAMP:
      case Types.TIME:
      case Types.DATE:
        return "SYSDATE";
    }
    return super.getDefaultStringByType( type );
  }

  @Override
  public int getTypeID() {
    return 5;
  }

  @Override
  public String getOnChangeDirective( IDatabaseInfos.REFERENCE_PARAM type, NodeReference.onChange action ) {
    // Only delete rules produce text; update rules and missing arguments give an empty string, so
    // no clause is written. E.g. ondelete with cascade gives " ON DELETE " followed by the enum
    // constant's toString text.
    if( type == null || action == null ) {
      return "";
    }
    if( type == IDatabaseInfos.REFERENCE_PARAM.ondelete ) {
      StringBuilder b = new StringBuilder();
      b.append( " ON DELETE " );
      switch( action ) {
        case cascade:
        case setnull:
          b.append( action.toString() );
          break;
        case noaction:
        case restrict:
          // No clause is written for these two actions, leaving the database's behaviour without a
          // clause.
          return "";
        case setdefault:
          // Set default has no Oracle form here, so set null is written instead.
          b.append( NodeReference.onChange.setnull.toString() ); //not supportet, use a different default
          break;
      }
      return b.toString();
    } else {
      return "";
    }
  }

  @Override
  public String getDefaultForOnChange( IDatabaseInfos.REFERENCE_PARAM type ) {
    // A null type makes this switch throw a NullPointerException; every type except onupdate is
    // left to the base class.
    switch( type ) {
      case onupdate:
        return null; // not supported, so no alter allowed ever
    }
    return super.getDefaultForOnChange( type );
  }

  @Override
  public String getCurrentSchema() throws SQLException {
    final java.sql.Connection connection = getDBConnection().getConnection();
    try (Statement s = connection.createStatement();
        ResultSet rs = s.executeQuery( "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL" )) {
      if( rs.next() ) {
        return rs.getString( 1 );
      }
    }
    return super.getCurrentSchema();
  }

  /**
   * Read all references of the schema at once and return the ones of the given table.
   */
  @Override
  public ResultSet getForeignKeys( String catalog, String schema, String table ) throws SQLException {
    // The catalog is ignored, and schema only matters on the first call: it is matched with LIKE
    // against the owner of the referenced table, so wildcards in it select several owners.
    if( allReferences == null ) {
      // read the foreign keys of all tables in the schema, grouped by the table name
      String query = "  select '' as PKTABLE_CAT, c.owner as PKTABLE_SCHEM, c.table_name as PKTABLE_NAME, c.column_name as PKCOLUMN_NAME,'' as FKTABLE_CAT, b.owner as FKTABLE_SCHEM, b.table_name as FKTABLE_NAME, b.column_name as FKCOLUMN_NAME,b.position as KEY_SEQ,0 as UPDATE_RULE,case when a.delete_rule = 'NO ACTION' then 3 when lower(a.delete_rule) = 'noaction' then 3 when a.delete_rule = 'CASCADE' then 0 when a.delete_rule = 'SET NULL' then 2 end as DELETE_RULE,a.constraint_name as FK_NAME,a.r_constraint_name as PK_NAME,case when a.deferrable = 'NOT DEFERFABLE' then 7 else 6 end as DEFERRABILITY    from all_cons_columns b,          all_cons_columns c,          all_constraints a    where b.constraint_name = a.constraint_name      and a.owner           = b.owner      and b.position        = c.position      and c.constraint_name = a.r_constraint_name      and c.owner           = a.r_owner      and a.constraint_type = 'R'      and c.owner      like ?";
      // The rows pair each referencing column with the referenced column of the same position, one
      // row per column with KEY_SEQ. Delete rules map to the java.sql.DatabaseMetaData codes: NO
      // ACTION to 3, CASCADE to 0, SET NULL to 2, and any other rule to null.
      allReferences = new HashMap<String, List<Object[]>>();

      try (PreparedStatement stm = getDBConnection().getConnection().prepareStatement( query )) {
        stm.setString( 1, schema );

        try (ResultSet rs = stm.executeQuery()) {
          while (rs.next()) {
            // All 14 columns are copied by position before grouping, so a cached row matches
            // COLUMN_NAMES.
            Object[] data = new Object[COLUMN_NAMES.length];
            for( int i = 0;i < data.length;i++ ) {
              data[i] = rs.getObject( i + 1 );
            }
            String key = rs.getString( 7 );
            List<Object[]> references = allReferences.get( key );
            if( references == null ) {
              references = new ArrayList<Object[]>();
              allReferences.put( key, references );
            }
            references.add( data );
          }
        }

      }
    }
    ListResultSet result = new ListResultSet();
    // The map key must match the table name exactly as Oracle stores it; a table without entries,
    // e.g. one with no foreign keys, gets an empty result set instead of null.
    List<Object[]> references = allReferences.get( table );
    result.setValues( references != null ? references : new ArrayList<Object[]>() );
    result.setColumns( COLUMN_NAMES );
    result.setColumnTypes( COLUMN_TYPES );
    return result;
  }
}
