/*
 * Runs DBUpdater.main end to end against the databases of TestDatabases, building argument lists
 * from sourceArgs, destArgs and the flags -destfile, -dryrun, -srctables and -outputfile, then
 * reading the captured log. Most tests scan a sample database into an XML model in the temporary
 * directory and apply it to a fresh or older target. The target is then checked through JDBC
 * metadata and queries: structure created or altered, old rows kept, identity numbering continued
 * after existing ids, and defaults carried over. A dry run must only log its SQL. A migration
 * copies structure and data between two different database kinds, and a data scan writes rows to
 * XML and replays them into a new database.
 */
package com.inet.dbupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * DBUpdater brings a database to the structure of an XML file, shows the SQL of a dry run, and
 * migrates a database with its data to another one.
 */
class DBUpdaterTest {

    @TempDir
    File dir;

    @ParameterizedTest
    @EnumSource( TestDatabases.class )
    void updateFromXmlCreatesTheStructure( TestDatabases db ) throws Exception {
        String sample = db.freshDatabase( "dbu_sample" );
        db.createSample( sample );
        // The model comes from scanning a database of the same kind, so the target is held against
        // that kind's own structure.
        File xml = db.scan( sample, dir );
        String target = db.freshDatabase( "dbu_target" );

        String log = update( db, target, xml, false );
        // The whole log is the assertion message, so a failure shows the update's output.
        assertFalse( log.contains( " ERROR " ), log );

        try( Connection con = db.connect( target ) ) {
            assertTrue( columns( con, "customer" ).containsAll( List.of( "id", "name", "email", "created", "score" ) ) );
            assertTrue( columns( con, "orders" ).containsAll( List.of( "oid", "cid", "note" ) ) );
            // getImportedKeys lists the foreign keys of orders; the first must point to customer.
            try( ResultSet rs = con.getMetaData().getImportedKeys( con.getCatalog(), null, "orders" ) ) {
                assertTrue( rs.next() );
                assertEquals( "customer", rs.getString( "PKTABLE_NAME" ) );
            }
            try( Statement st = con.createStatement() ) {
                st.execute( "INSERT INTO customer (name) VALUES ('x')" );
                // The insert names only name, so id and email must be filled by the target itself;
                // reading through v_cust also proves that the view exists.
                try( ResultSet rs = st.executeQuery( "SELECT id, email FROM v_cust JOIN customer USING (id)" ) ) {
                    assertTrue( rs.next() );
                    assertEquals( "none", rs.getString( 2 ) ); // the default came along
                }
            }
        }
    }

    @ParameterizedTest
    @EnumSource( TestDatabases.class )
    void updateAltersWhatDiffersAndLeavesTheRest( TestDatabases db ) throws Exception {
        String sample = db.freshDatabase( "dbu_sample" );
        db.createSample( sample );
        File xml = db.scan( sample, dir );
        String target = db.freshDatabase( "dbu_target" );
        // The target starts with an older customer table: email only 50 long, id without
        // numbering, an extra legacy column and one row with id 7. The test then sees which
        // differences the update changes and which it leaves.
        db.execute( target, "CREATE TABLE customer (id INT NOT NULL, name VARCHAR(100) NOT NULL, email VARCHAR(50), legacy INT, PRIMARY KEY (id))",
                    "INSERT INTO customer (id, name, email, legacy) VALUES (7, 'kept', 'k@example.com', 42)" );

        String log = update( db, target, xml, false );
        assertFalse( log.contains( " ERROR " ), log );

        try( Connection con = db.connect( target ) ) {
            // 200 is the model's size of email, replacing the 50 of the old table.
            assertEquals( 200, columnSize( con, "customer", "email" ) ); // altered
            assertTrue( columns( con, "customer" ).containsAll( List.of( "created", "score", "legacy" ) ) ); // added, and left
            assertTrue( columns( con, "orders" ).contains( "note" ) ); // created
            try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT name, email, legacy FROM customer WHERE id = 7" ) ) {
                assertTrue( rs.next() ); // the row stays
                assertEquals( "kept", rs.getString( 1 ) );
                assertEquals( "k@example.com", rs.getString( 2 ) );
                assertEquals( 42, rs.getInt( 3 ) );
            }
            // The kept row has id 7, so the first generated id must be 8; numbering that started
            // at 1 would give 1.
            assertEquals( 8, insertNew( con ) ); // id became the identity column, numbering on after the rows
        }
    }

    @Test
    void dryRunLogsTheSqlAndChangesNothing() throws Exception {
        TestDatabases db = TestDatabases.MARIADB;
        String sample = db.freshDatabase( "dbu_sample" );
        db.createSample( sample );
        File xml = db.scan( sample, dir );
        String target = db.freshDatabase( "dbu_target" );
        // id is already declared with db.serial() here, so the differences left are the missing
        // columns, the email size and the missing orders table.
        db.execute( target, "CREATE TABLE customer (id " + db.serial() + ", name VARCHAR(100) NOT NULL, email VARCHAR(50), PRIMARY KEY (id))" );

        // This run passes -dryrun followed by a value; the second run below passes it as the last
        // argument with no value. Only the first log is checked for SQL, but neither run may
        // change the target.
        String log = update( db, target, xml, true );
        // the flag alone, as the last argument, asks for a dry run too
        List<String> args = db.sourceArgs( target );
        args.addAll( List.of( "-destfile", xml.getPath(), "-dryrun" ) );
        TestDatabases.captureLog( () -> DBUpdater.main( args.toArray( new String[0] ) ) );

        // The Execute lines show the statements that a real run would send.
        assertTrue( log.contains( "Execute: ALTER TABLE customer ADD COLUMN score" ), log );
        assertTrue( log.contains( "Execute: CREATE TABLE orders" ), log );
        try( Connection con = db.connect( target ) ) {
            // getColumns returns columns in their position order, so an exact list proves that
            // neither run added score.
            assertEquals( List.of( "id", "name", "email" ), columns( con, "customer" ) );
            assertEquals( 50, columnSize( con, "customer", "email" ) );
            assertFalse( con.getMetaData().getTables( target, null, "orders", null ).next() );
        }
    }

    @Test
    void updateMakesABigintKeyAnIdentityOfItsSize() throws Exception {
        TestDatabases db = TestDatabases.POSTGRESQL;
        String model = db.freshDatabase( "dbu_model" );
        // BIGSERIAL makes tid a 64-bit auto-numbered key in the model, so the XML asks for a
        // bigint identity.
        db.execute( model, "CREATE TABLE ticket (tid BIGSERIAL, PRIMARY KEY (tid))" );
        File xml = db.scan( model, dir );
        String target = db.freshDatabase( "dbu_target" );
        // 3000000000 is above the 32-bit maximum of 2147483647, so an identity made as a 32-bit
        // column, or one that does not start after this row, fails the check below.
        db.execute( target, "CREATE TABLE ticket (tid BIGINT NOT NULL, PRIMARY KEY (tid))", "INSERT INTO ticket VALUES (3000000000)" );

        String log = update( db, target, xml, false );
        assertFalse( log.contains( " ERROR " ), log );

        try( Connection con = db.connect( target ); Statement st = con.createStatement() ) {
            // DEFAULT VALUES leaves tid to the database's numbering.
            st.execute( "INSERT INTO ticket DEFAULT VALUES" );
            try( ResultSet rs = st.executeQuery( "SELECT max(tid) FROM ticket" ) ) {
                assertTrue( rs.next() );
                assertEquals( 3000000001L, rs.getLong( 1 ) ); // the numbering goes on after the row, beyond the 32-bit range
            }
        }
    }

    @ParameterizedTest
    @EnumSource( TestDatabases.class )
    void migrateCopiesStructureAndDataToAnotherDatabase( TestDatabases from ) throws Exception {
        // Source and target are always different kinds: MariaDB goes to PostgreSQL, the other kind
        // to MariaDB.
        TestDatabases to = from == TestDatabases.MARIADB ? TestDatabases.POSTGRESQL : TestDatabases.MARIADB;
        String source = from.freshDatabase( "dbu_sample" );
        from.createSample( source );
        // a serial table whose only row is 0, a column named as a keyword, and a current time default (MariaDB gives it
        // as current_timestamp())
        String site = ", Text VARCHAR(20), since TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (sid))";
        // The row is inserted as 1 and then updated, so site's only row has sid 0.
        from.execute( source, "CREATE TABLE site (sid " + from.serial() + site, "INSERT INTO site (sid) VALUES (1)", "UPDATE site SET sid = 0" );
        // the final state for the target, as its own scan writes it
        String model = to.freshDatabase( "dbu_model" );
        // The model is built in the target's kind with the same site table. The XML therefore
        // describes the final target in that kind's own terms, while the data comes from the
        // source.
        to.createSample( model );
        to.execute( model, "CREATE TABLE site (sid " + to.serial() + site );
        File xml = to.scan( model, dir );
        String target = to.freshDatabase( "dbu_target" );

        List<String> args = from.sourceArgs( source );
        args.addAll( to.destArgs( target ) );
        args.addAll( List.of( "-destfile", xml.getPath() ) );
        String log = TestDatabases.captureLog( () -> DBUpdater.main( args.toArray( new String[0] ) ) );

        // Any FAILED or ERROR in the log fails the test, a stricter check than the spaced " ERROR
        // " used elsewhere.
        assertFalse( log.contains( "FAILED" ) || log.contains( "ERROR" ), log );
        try( Connection con = to.connect( target ); Statement st = con.createStatement() ) {
            try( ResultSet rs = st.executeQuery( "SELECT c.name, c.email, c.score, o.note FROM customer c JOIN orders o ON o.cid = c.id" ) ) {
                assertTrue( rs.next() );
                assertEquals( "O'Brien", rs.getString( 1 ) );
                assertEquals( "ob@example.com", rs.getString( 2 ) );
                // 3.5 is exact in binary, so the exact double comparison is sound.
                assertEquals( 3.5, rs.getDouble( 3 ) );
                assertEquals( "first", rs.getString( 4 ) );
            }
            try( ResultSet rs = st.executeQuery( "SELECT count(*) FROM v_cust" ) ) {
                assertTrue( rs.next() );
                assertEquals( 1, rs.getInt( 1 ) );
            }
            // The copied customer has id 1, so the next generated id is 2.
            assertEquals( 2, insertNew( con ) ); // the numbering goes on after the copied row
            // Row 2 is the one insertNew just added without values for active and vip, so it shows
            // their defaults.
            try( ResultSet rs = st.executeQuery( "SELECT active, vip FROM customer WHERE id = 2" ) ) {
                assertTrue( rs.next() ); // the boolean defaults came along
                assertFalse( rs.getBoolean( 1 ) );
                assertTrue( rs.getBoolean( 2 ) );
            }
            st.execute( "INSERT INTO site (Text) VALUES ('new')" );
            // since must lie within the last minute, which only the current-time default gives to
            // a row inserted without it.
            try( ResultSet rs = st.executeQuery( "SELECT sid FROM site WHERE Text = 'new' AND since > CURRENT_TIMESTAMP - INTERVAL '1' MINUTE" ) ) {
                assertTrue( rs.next() ); // the current time default came along
                assertEquals( 1, rs.getInt( 1 ) ); // after a row 0 the numbering begins at 1
            }
        }
    }

    @ParameterizedTest
    @EnumSource( TestDatabases.class )
    void dataScanCarriesTheRowsToAnotherDatabase( TestDatabases db ) throws Exception {
        String sample = db.freshDatabase( "dbu_sample" );
        db.createSample( sample );
        File xml = new File( dir, "data.xml" );
        List<String> args = db.sourceArgs( sample );
        // -srctables limits the data scan to customer and -outputfile names the file; no
        // destination is given.
        args.addAll( List.of( "-srctables", "customer", "-outputfile", xml.getPath() ) );
        TestDatabases.captureLog( () -> DBUpdater.main( args.toArray( new String[0] ) ) );
        String target = db.freshDatabase( "dbu_target" );

        // The target is fresh, so updating from the data file must create customer as well as
        // insert its rows.
        String log = update( db, target, xml, false );
        assertFalse( log.contains( " ERROR " ), log );

        try( Connection con = db.connect( target ); Statement st = con.createStatement() ) {
            try( ResultSet rs = st.executeQuery( "SELECT name FROM customer WHERE id = 1" ) ) {
                assertTrue( rs.next() );
                assertEquals( "O'Brien", rs.getString( 1 ) );
            }
            assertEquals( 2, insertNew( con ) ); // the numbering goes on after the inserted row
        }
    }

    /**
     * Inserts a customer without an id.
     * @return the id that it got
     */
    private static int insertNew( Connection con ) throws SQLException {
        // The new row is found by its name, so before the call the table must hold no other
        // customer named 'new'.
        try( Statement st = con.createStatement() ) {
            st.execute( "INSERT INTO customer (name) VALUES ('new')" );
            try( ResultSet rs = st.executeQuery( "SELECT id FROM customer WHERE name = 'new'" ) ) {
                assertTrue( rs.next() );
                return rs.getInt( 1 );
            }
        }
    }

    /**
     * Brings the database to the state of the XML file, the way the README shows it.
     */
    private static String update( TestDatabases db, String database, File xml, boolean dryRun ) throws Exception {
        // The database to update is passed as the source and the XML as -destfile.
        List<String> args = db.sourceArgs( database );
        args.addAll( List.of( "-destfile", xml.getPath() ) );
        if( dryRun ) {
            // "x" follows the flag as its value; the dry-run test also tries the flag with no
            // value.
            args.addAll( List.of( "-dryrun", "x" ) );
        }
        return TestDatabases.captureLog( () -> DBUpdater.main( args.toArray( new String[0] ) ) );
    }

    private static List<String> columns( Connection con, String table ) throws SQLException {
        List<String> names = new ArrayList<>();
        // The table name is passed as a metadata pattern together with the connection's catalog,
        // and names keep the position order that getColumns returns them in.
        try( ResultSet rs = con.getMetaData().getColumns( con.getCatalog(), null, table, null ) ) {
            while( rs.next() ) {
                names.add( rs.getString( "COLUMN_NAME" ) );
            }
        }
        return names;
    }

    private static int columnSize( Connection con, String table, String column ) throws SQLException {
        try( ResultSet rs = con.getMetaData().getColumns( con.getCatalog(), null, table, column ) ) {
            // The check makes a missing column fail the test instead of reading a size from an
            // empty result.
            assertTrue( rs.next() );
            return rs.getInt( "COLUMN_SIZE" );
        }
    }
}
