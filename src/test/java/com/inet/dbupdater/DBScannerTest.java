/*
 * Checks the XML that a scan writes, once for each database of TestDatabases. A fresh database
 * gets the sample tables plus a column whose default holds XML-special characters. It is scanned
 * into the temporary directory, and the test then reads back the table, column, index, reference,
 * view and routine elements and compares their attributes. A second test runs DBScanner.main
 * without a user and expects a log message naming the parameter and no output file. The helpers
 * column and names pick elements and attribute values out of the written file.
 */
package com.inet.dbupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.w3c.dom.Element;

/**
 * DBScanner writes the structure of a database to XML.
 */
class DBScannerTest {

    /**
     * JUnit gives each test its own temporary directory, so scans and output files of different
     * runs never meet.
     */
    @TempDir
    File dir;

    @ParameterizedTest
    @EnumSource( TestDatabases.class )
    void scanWritesTheStructure( TestDatabases db ) throws Exception {
        String database = db.freshDatabase( "dbu_scan" );
        db.createSample( database );
        // The default holds an ampersand, a less-than sign and a double quote, so the later check
        // on tag proves that the writer escapes them and that parsing gives the raw text back.
        db.execute( database, "ALTER TABLE orders ADD tag VARCHAR(20) DEFAULT 'a&b<\"c'" );

        File xml = db.scan( database, dir );

        // names sorts the values, so the comparison holds whatever order the scan writes the
        // tables in.
        assertEquals( List.of( "customer", "orders" ), names( TestDatabases.elements( xml, "table" ), "name" ) );
        Element email = column( xml, "email" );
        assertEquals( "12", email.getAttribute( "data_type" ) ); // VARCHAR
        assertEquals( "200", email.getAttribute( "column_size" ) );
        assertEquals( "none", email.getAttribute( "column_def" ) );
        assertEquals( "false", email.getAttribute( "isnotnullable" ) );
        assertEquals( "a&b<\"c", column( xml, "tag" ).getAttribute( "column_def" ) ); // characters that XML escapes
        assertEquals( "true", column( xml, "name" ).getAttribute( "isnotnullable" ) );
        assertEquals( "true", column( xml, "id" ).getAttribute( "isautoincrement" ) );
        // the boolean defaults as the database gives them (MariaDB's BOOLEAN DEFAULT false is 0, not its character code 48)
        assertEquals( db == TestDatabases.MARIADB ? "0" : "false", column( xml, "active" ).getAttribute( "column_def" ) );
        assertEquals( db == TestDatabases.MARIADB ? "b'1'" : "true", column( xml, "vip" ).getAttribute( "column_def" ) );

        List<Element> indexes = TestDatabases.elements( xml, "index" );
        assertTrue( indexes.stream().anyMatch( i -> "idx_name".equals( i.getAttribute( "index_name" ) ) && "name".equals( i.getAttribute( "column_name" ) ) ) );
        // The primary key is found by its isprimarykey flag and its column, not by an index name.
        assertTrue( indexes.stream().anyMatch( i -> "true".equals( i.getAttribute( "isprimarykey" ) ) && "oid".equals( i.getAttribute( "column_name" ) ) ) );

        // get(0) throws if the scan wrote no reference, which fails the test.
        Element reference = TestDatabases.elements( xml, "reference" ).get( 0 );
        assertEquals( "customer", reference.getAttribute( "pktable_name" ) );
        assertEquals( "cid", reference.getAttribute( "fkcolumn_name" ) );

        List<Element> views = TestDatabases.elements( xml, "view" );
        assertEquals( List.of( "v_cust" ), names( views, "name" ) );
        assertTrue( views.get( 0 ).getTextContent().toLowerCase().contains( "customer" ) );
        // only what the user made: no routines of the server's own schemas
        assertEquals( 0, TestDatabases.elements( xml, "function" ).size() + TestDatabases.elements( xml, "procedure" ).size() );
    }

    @Test
    void aMissingArgumentIsNamed() throws Exception {
        File file = new File( dir, "none.xml" );
        // No -user is given; captureLog runs main and returns the text it logged, so the message
        // can be checked.
        String log = TestDatabases.captureLog( () -> DBScanner.main( new String[] { "-url", TestDatabases.MARIADB.url( "mysql" ), "-password", "x", "-file", file.getPath() } ) );
        assertTrue( log.contains( "Please set a user by the parameter '-user'" ), log );
        // The scan must stop before writing, so the file named by -file must not exist.
        assertTrue( !file.exists() );
    }

    private static Element column( File xml, String name ) throws Exception {
        // findFirst().get() throws NoSuchElementException when no column has the name, failing the
        // test without an assertion message.
        return TestDatabases.elements( xml, "column" ).stream().filter( c -> name.equals( c.getAttribute( "column_name" ) ) ).findFirst().get();
    }

    private static List<String> names( List<Element> elements, String attribute ) {
        return elements.stream().map( e -> e.getAttribute( attribute ) ).sorted().collect( Collectors.toList() );
    }
}
