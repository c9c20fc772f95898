package com.inet.dbupdater;

import com.inet.logging.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The test servers (MariaDB through MySQL Connector/J, and PostgreSQL) as .ci/run sets them up. Each
 * setting can be changed by a system property or an environment variable (e.g. -Dtest.mariadb.url,
 * TEST_MARIADB_URL). The tools' log goes to target/dbupdater-tests.log.
 */
public enum TestDatabases {
    /**
     * MariaDB is reached through the MySQL driver and URL scheme; both base URLs end in a slash so
     * a database name can be appended.
     */
    MARIADB( "mariadb", "jdbc:mysql://127.0.0.1:3306/", "com.mysql.cj.jdbc.Driver" ),
    POSTGRESQL( "postgresql", "jdbc:postgresql://127.0.0.1:5432/", "org.postgresql.Driver" );

    /**
     * One log file for all tests, opened for appending with autoflush, so earlier runs are kept
     * and nothing stays buffered.
     */
    private static final PrintStream LOG_FILE;

    static {
        try {
            // FileOutputStream fails if the folder does not exist, as in a fresh checkout.
            new File( "target" ).mkdirs();
            LOG_FILE = new PrintStream( new FileOutputStream( "target/dbupdater-tests.log", true ), true, "UTF-8" );
        } catch( IOException e ) {
            // A static initializer may not throw a checked exception; wrapping it makes the enum
            // fail to load instead.
            throw new UncheckedIOException( e );
        }
        LogManager.setLogStream( LOG_FILE );
    }

    final String url;

    public final String user;

    public final String password;

    final String driver;

    /**
     * The driver class is fixed; url, user and password go through setting so the environment can
     * replace them.
     */
    TestDatabases( String key, String url, String driver ) {
        this.url = setting( "test." + key + ".url", url );
        this.user = setting( "test." + key + ".user", "dbtest" );
        this.password = setting( "test." + key + ".password", "dbtest" );
        this.driver = driver;
    }

    /**
     * A system property wins over the environment variable, whose name is the property upper-cased
     * with dots as underscores (test.postgresql.user gives TEST_POSTGRESQL_USER). Only null falls
     * back, so an empty property is kept as an empty value.
     */
    private static String setting( String property, String def ) {
        String value = System.getProperty( property );
        if( value == null ) {
            value = System.getenv( property.toUpperCase().replace( '.', '_' ) );
        }
        return value != null ? value : def;
    }

    /**
     * @param database the database
     * @return the JDBC URL of the database, as the tools take it
     */
    public String url( String database ) {
        // Connector/J 8 reads the meta data of all databases for a null catalog unless told otherwise
        return this == MARIADB ? url + database + "?nullDatabaseMeansCurrent=true" : url + database;
    }

    public Connection connect( String database ) throws SQLException {
        // Uses the same URL the tools get, so the MariaDB option applies here too.
        return DriverManager.getConnection( url( database ), user, password );
    }

    /**
     * Drops and creates a database of that name.
     * @param database the name
     * @return the name
     */
    public String freshDatabase( String database ) throws SQLException {
        // The connection must not be to the database being dropped: MariaDB gets the URL with no
        // name, PostgreSQL its postgres database.
        try( Connection con = DriverManager.getConnection( this == MARIADB ? url : url + "postgres", user, password );
                        Statement st = con.createStatement() ) {
            // WITH (FORCE) ends other sessions on the PostgreSQL database that would keep the drop
            // from running. The name is joined in unquoted, so it has to be a plain identifier.
            st.execute( "DROP DATABASE IF EXISTS " + database + (this == POSTGRESQL ? " WITH (FORCE)" : "") );
            st.execute( "CREATE DATABASE " + database );
        }
        return database;
    }

    /**
     * All statements share one connection and run in order; the first one that fails throws and
     * the rest are skipped.
     */
    void execute( String database, String... sql ) throws SQLException {
        try( Connection con = connect( database ); Statement st = con.createStatement() ) {
            for( String statement : sql ) {
                st.execute( statement );
            }
        }
    }

    /**
     * Creates the sample structure: two tables with primary keys, an index, a foreign key, defaults (also of booleans), a view and a row.
     */
    void createSample( String database ) throws SQLException {
        // Order matters: orders references customer, and the view and rows need their tables. The
        // order's cid 1 relies on the customer row getting id 1 in a fresh database. vip is a BIT
        // with b'1' in MariaDB and a boolean in PostgreSQL, so both forms of boolean default are
        // covered.
        execute( database, "CREATE TABLE customer (id " + serial() + ", name VARCHAR(100) NOT NULL, email VARCHAR(200) DEFAULT 'none', "
                        + "created TIMESTAMP NULL, score DECIMAL(10,2) DEFAULT 0, active BOOLEAN DEFAULT false, "
                        + "vip " + ( this == MARIADB ? "BIT DEFAULT b'1'" : "BOOLEAN DEFAULT true" ) + ", PRIMARY KEY (id))",
                 "CREATE INDEX idx_name ON customer (name)",
                 "CREATE TABLE orders (oid INT NOT NULL, cid INT NOT NULL, note TEXT, PRIMARY KEY (oid), "
                                 + "CONSTRAINT fk_cust FOREIGN KEY (cid) REFERENCES customer (id))",
                 "CREATE VIEW v_cust AS SELECT id, name FROM customer",
                 "INSERT INTO customer (name, email, score) VALUES ('O''Brien', 'ob@example.com', 3.5)",
                 "INSERT INTO orders (oid, cid, note) VALUES (10, 1, 'first')" );
    }

    /**
     * @return the type of a column that numbers itself
     */
    String serial() {
        return this == MARIADB ? "INT NOT NULL AUTO_INCREMENT" : "SERIAL";
    }

    /**
     * Runs DBScanner on a database.
     * @return the written XML file
     */
    File scan( String database, File dir ) throws SQLException {
        // The server's name is in the file name, so scans of both servers into one folder do not
        // overwrite each other.
        File file = new File( dir, database + "-" + name().toLowerCase() + ".xml" );
        DBScanner.main( new String[] { "-url", url( database ), "-user", user, "-password", password, "-database", database, "-drv", driver, "-file",
                        file.getPath() } );
        return file;
    }

    /**
     * @return the arguments that name this database as the source (the database that DBUpdater updates or reads)
     */
    List<String> sourceArgs( String database ) {
        // A mutable copy, so callers can append options; destArgs returns an unmodifiable list.
        return new ArrayList<>( List.of( "-srcurl", url( database ), "-srcuser", user, "-srcpassword", password, "-srcdbname", database, "-srcdrv", driver ) );
    }

    List<String> destArgs( String database ) {
        return List.of( "-desturl", url( database ), "-destuser", user, "-destpassword", password, "-destdbname", database, "-destdrv", driver );
    }

    /**
     * Runs the task and returns what the tools logged meanwhile (also written to the log file).
     */
    static String captureLog( Task task ) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Every byte goes both to the buffer and to the log file.
        LogManager.setLogStream( new PrintStream( new OutputStream() {
            @Override
            public void write( int b ) {
                buffer.write( b );
                LOG_FILE.write( b );
            }

            @Override
            public void write( byte[] b, int off, int len ) {
                buffer.write( b, off, len );
                LOG_FILE.write( b, off, len );
            }
        }, true ) );
        try {
            task.run();
        } finally {
            // Restored in finally even when the task throws, so later tests still log to the file.
            LogManager.setLogStream( LOG_FILE );
        }
        return buffer.toString( StandardCharsets.UTF_8 );
    }

    /**
     * A run of a tool.
     */
    interface Task {
        void run() throws Exception;
    }

    /**
     * @return the elements of that tag in an XML file
     */
    static List<Element> elements( File xml, String tag ) throws Exception {
        // getElementsByTagName finds the tag at any depth, in document order.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( xml );
        NodeList list = doc.getElementsByTagName( tag );
        List<Element> result = new ArrayList<>();
        for( int i = 0; i < list.getLength(); i++ ) {
            result.add( (Element)list.item( i ) );
        }
        return result;
    }
}
