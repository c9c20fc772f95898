/*
 * Runs DBUpdateComponent.updateDB on a newly created database on each TestDatabases server. It
 * checks the result against the table and view names of cmd/installHD71.xml and a few known rows,
 * then runs the update again and expects the same fingerprint. The fingerprint lists each table's
 * columns, indexes and row count from the JDBC metadata, so any change by the second run shows up
 * as a different string. structureNames reads the expected names for the server's product from the
 * structure file.
 */
package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.inet.dbupdater.TestDatabases;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;

/**
 * DBUpdateComponent.updateDB creates the helpdesk database from cmd/installHD71.xml on an empty MariaDB and
 * PostgreSQL database, and a second run changes nothing. The servers and the user are the ones .ci/run sets up;
 * -Dtest.mariadb.url=… (TEST_MARIADB_URL), .user, .password and likewise test.postgresql.* change them.
 */
class DBUpdateComponentTest {

    /**
     * freshDatabase drops and recreates this database at the start of each run, so a run never
     * sees tables from an earlier one.
     */
    private static final String DATABASE = "dbu_helpdesk";

    @ParameterizedTest
    @EnumSource( TestDatabases.class )
    void updateCreatesTheHelpdeskDatabaseAndASecondRunChangesNothing( TestDatabases server ) throws Exception {
        server.freshDatabase( DATABASE );
        // Selects the database element of the structure file whose tables and views are expected.
        String product = server == TestDatabases.MARIADB ? "MySQL" : "PostgreSQL";
        DatabaseConfigInfo info = new DatabaseConfigInfo();
        info.setDbName( "HDS" );
        // PostgreSQL goes through the type other, which takes its URL from the custom URL set
        // below.
        info.setDriver( server == TestDatabases.MARIADB ? DatabaseType.mysql : DatabaseType.other );
        info.setCatalog( DATABASE );
        info.setUser( server.user );
        info.setDecodedPassword( server.password.toCharArray() );
        // For MariaDB, url() adds nullDatabaseMeansCurrent=true, so metadata calls with a null
        // catalog stay within this database.
        info.setCustomUrl( server.url( DATABASE ) );

        new DBUpdateComponent().updateDB( info, null, null, null );

        String first;
        try( Connection con = server.connect( DATABASE ) ) {
            // Names are lower-cased before they are compared, because a server may report them in
            // a different case than the file, and PostgreSQL folds unquoted names to lower case.
            TreeSet<String> tables = lowerCase( names( con, "TABLE" ) );
            TreeSet<String> views = lowerCase( names( con, "VIEW" ) );
            // containsAll lets the database hold more than the file lists, but every listed table
            // must exist.
            assertTrue( tables.containsAll( structureNames( product, "table" ) ), tables.toString() );
            assertTrue( views.containsAll( structureNames( product, "view" ) ), views.toString() );
            try( Statement st = con.createStatement() ) {
                try( ResultSet rs = st.executeQuery( "SELECT * FROM tblOptionen" ) ) {
                    assertTrue( rs.next() );
                    assertEquals( 252, rs.getInt( "Release" ) );
                }
                // Row counts expected right after creation: 42 actions, one row with status 300
                // and no rows from qryEscalation.
                assertEquals( 42, count( st, "SELECT COUNT(*) FROM tblAktionen" ) );
                assertEquals( 1, count( st, "SELECT COUNT(*) FROM tblStatus WHERE Status = 300" ) );
                assertEquals( 0, count( st, "SELECT COUNT(*) FROM qryEscalation" ) );
            }
            // Taken before the second update, as the baseline it must not change.
            first = fingerprint( con );
        }

        // The same configuration is used again, so the second run should find nothing left to do.
        new DBUpdateComponent().updateDB( info, null, null, null );

        try( Connection con = server.connect( DATABASE ) ) {
            assertEquals( first, fingerprint( con ) );
        }
    }

    /**
     * @return the lower-case names of the tables or views of the structure file for the DBMS
     */
    private static List<String> structureNames( String product, String tag ) throws Exception {
        List<String> names = new ArrayList<>();
        try( InputStream in = DBUpdateComponent.class.getClassLoader().getResourceAsStream( "cmd/installHD71.xml" ) ) {
            NodeList databases = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in ).getElementsByTagName( "database" );
            for( int i = 0; i < databases.getLength(); i++ ) {
                Element database = (Element)databases.item( i );
                // Only database elements with a matching productname count; those of other
                // products are skipped.
                if( product.equals( database.getAttribute( "productname" ) ) ) {
                    NodeList list = database.getElementsByTagName( tag );
                    for( int j = 0; j < list.getLength(); j++ ) {
                        names.add( ((Element)list.item( j )).getAttribute( "name" ).toLowerCase( Locale.ROOT ) );
                    }
                }
            }
        }
        // An empty list would make the containsAll checks pass without testing anything, so at
        // least one name is required.
        assertTrue( names.size() > 0, "no " + tag + " for " + product );
        return names;
    }

    private static TreeSet<String> names( Connection con, String type ) throws SQLException {
        TreeSet<String> names = new TreeSet<>();
        // "%" matches every name; the connection's catalog, and the schema public on PostgreSQL,
        // keep the result to this database.
        try( ResultSet rs = con.getMetaData().getTables( con.getCatalog(), schema( con ), "%", new String[] { type } ) ) {
            while( rs.next() ) {
                names.add( rs.getString( "TABLE_NAME" ) );
            }
        }
        return names;
    }

    private static TreeSet<String> lowerCase( TreeSet<String> names ) {
        TreeSet<String> lower = new TreeSet<>();
        names.forEach( name -> lower.add( name.toLowerCase( Locale.ROOT ) ) );
        return lower;
    }

    private static String schema( Connection con ) throws SQLException {
        // On PostgreSQL the tables are in the public schema; for other products null puts no
        // filter on the schema.
        return "PostgreSQL".equals( con.getMetaData().getDatabaseProductName() ) ? "public" : null;
    }

    private static int count( Statement st, String sql ) throws SQLException {
        try( ResultSet rs = st.executeQuery( sql ) ) {
            // COUNT(*) always returns exactly one row, so the result of next() isn't checked.
            rs.next();
            return rs.getInt( 1 );
        }
    }

    /**
     * @return the columns (type, size, nullability, default), indexes and row counts of all tables
     */
    private static String fingerprint( Connection con ) throws SQLException {
        StringBuilder sb = new StringBuilder();
        DatabaseMetaData meta = con.getMetaData();
        // names() returns a sorted set, so the tables always come in the same order and two
        // fingerprints of the same structure are equal strings.
        for( String table : names( con, "TABLE" ) ) {
            sb.append( table ).append( '\n' );
            try( ResultSet rs = meta.getColumns( con.getCatalog(), schema( con ), table, "%" ) ) {
                while( rs.next() ) {
                    sb.append( ' ' ).append( rs.getString( "COLUMN_NAME" ) ).append( ' ' ).append( rs.getString( "TYPE_NAME" ) ).append( ' ' )
                      .append( rs.getInt( "COLUMN_SIZE" ) ).append( ' ' ).append( rs.getInt( "NULLABLE" ) ).append( ' ' )
                      .append( rs.getString( "COLUMN_DEF" ) ).append( '\n' );
                }
            }
            // unique=false lists all indexes, not only unique ones, and approximate=false asks for
            // exact values instead of estimates.
            try( ResultSet rs = meta.getIndexInfo( con.getCatalog(), schema( con ), table, false, false ) ) {
                while( rs.next() ) {
                    sb.append( ' ' ).append( rs.getString( "INDEX_NAME" ) ).append( ' ' ).append( rs.getString( "COLUMN_NAME" ) ).append( '\n' );
                }
            }
            try( Statement st = con.createStatement() ) {
                // Row counts make the fingerprint differ as well if the second run inserts or
                // deletes rows.
                sb.append( ' ' ).append( count( st, "SELECT COUNT(*) FROM " + table ) ).append( '\n' );
            }
        }
        return sb.toString();
    }
}
