/*
 * Checks the database layer the update jobs rely on: picking a dialect from the product name,
 * mapping JDBC types to each database's column types, removing PostgreSQL casts from defaults,
 * writing rows as INSERT statements, choosing which command alters an index, and how the node tree
 * builder leaves out elements its factory refuses. Most tests build their objects with a null
 * connection and only compare strings. The insert test alone needs a live MariaDB from
 * TestDatabases, and it closes that connection in a finally block once it is open.
 */
package com.inet.dbupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.DatabaseInfosMySQL;
import com.inet.dbupdater.databases.DatabaseInfosPostgreSQL;
import com.inet.dbupdater.databases.commands.DefaultAlterPrimaryCommand;
import com.inet.dbupdater.databases.commands.DefaultInsertDataCommand;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.MSSQLAlterPrimaryCommand;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Constructor;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: which dialect a database gets, how types map per database, how
 * defaults and data are written.
 */
class DatabaseRulesTest {

    @Test
    void theDialectFollowsTheProductName() {
        assertEquals( DatabaseInfoFactory.MYSQL, DatabaseInfoFactory.getDatabaseType( "MySQL" ) );
        assertEquals( DatabaseInfoFactory.POSTGRESQL, DatabaseInfoFactory.getDatabaseType( "PostgreSQL" ) );
        // A product name with no dialect of its own, such as MariaDB, falls back to GENERIC rather
        // than to MYSQL.
        assertEquals( DatabaseInfoFactory.GENERIC, DatabaseInfoFactory.getDatabaseType( "MariaDB" ) );
        // The null second argument shows that picking the PostgreSQL class needs no open
        // connection.
        assertTrue( DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.POSTGRESQL, null ) instanceof DatabaseInfosPostgreSQL );
    }

    @Test
    void typesMapPerDatabase() throws Exception {
        // Both dialects get a null connection, so every mapping checked below depends only on the
        // arguments.
        DatabaseInfos mysql = new DatabaseInfosMySQL( null );
        DatabaseInfos pg = new DatabaseInfosPostgreSQL( null );

        // The arguments are JDBC type, size, scale, the source type name and the auto-increment
        // flag; both dialects lower-case the name and keep the length of 40.
        assertEquals( "varchar(40)", mysql.getDestDataType( Types.VARCHAR, 40, 0, "VARCHAR", false ) );
        assertEquals( "varchar(40)", pg.getDestDataType( Types.VARCHAR, 40, 0, "varchar", false ) );

        // With the auto-increment flag set, MySQL appends AUTO_INCREMENT to the type, while
        // PostgreSQL switches to SERIAL or BIGSERIAL by the integer's width.
        assertEquals( "int AUTO_INCREMENT", mysql.getDestDataType( Types.INTEGER, 10, 0, "INT", true ) );
        assertEquals( "SERIAL", pg.getDestDataType( Types.INTEGER, 10, 0, "int4", true ) );
        assertEquals( "BIGSERIAL", pg.getDestDataType( Types.BIGINT, 19, 0, "int8", true ) );

        // The size picks the MySQL text type: 65535 stays text, but 16777215 (a MEDIUMTEXT column)
        // widens to longtext.
        assertEquals( "text", mysql.getDestDataType( Types.LONGVARCHAR, 65535, 0, "TEXT", false ) );
        assertEquals( "longtext", mysql.getDestDataType( Types.LONGVARCHAR, 16777215, 0, "MEDIUMTEXT", false ) );
        // An unbounded varchar, given as Integer.MAX_VALUE, maps to text on PostgreSQL.
        assertEquals( "text", pg.getDestDataType( Types.VARCHAR, Integer.MAX_VALUE, 0, "text", false ) );

        // A long binary with size 0 becomes the widest binary type of each dialect: longblob on
        // MySQL, bytea on PostgreSQL.
        assertEquals( "longblob", mysql.getDestDataType( Types.LONGVARBINARY, 0, 0, "BLOB", false ) );
        assertEquals( "bytea", pg.getDestDataType( Types.LONGVARBINARY, 0, 0, "BLOB", false ) );
        assertEquals( "decimal(10,2)", pg.getDestDataType( Types.DECIMAL, 10, 2, "DECIMAL", false ) );
    }

    @Test
    void postgresDefaultsLoseTheirCasts() {
        DatabaseInfos pg = new DatabaseInfosPostgreSQL( null );
        // The outer quotes and the cast are removed and the doubled quote is unescaped, so
        // 'it''s'::character varying becomes it's.
        assertEquals( "it's", pg.translateDefault( "'it''s'::character varying", Types.VARCHAR ) );
        assertEquals( "0", pg.translateDefault( "0", Types.NUMERIC ) );
        // A default that calls a sequence is reduced to an empty string instead of being carried
        // over.
        assertEquals( "", pg.translateDefault( "nextval('customer_id_seq'::regclass)", Types.INTEGER ) );
    }

    @Test
    void dataIsWrittenAsInsertStatements() throws Exception {
        TestDatabases db = TestDatabases.MARIADB;
        // Each run gets its own database named after this test, so an old table t cannot get in
        // the way.
        String database = db.freshDatabase( "dbu_data" );
        // The four columns cover each literal form the insert writes: a bare number, quoted text,
        // a hex binary and NULL.
        db.execute( database, "CREATE TABLE t (id INT NOT NULL, txt VARCHAR(20), bin VARBINARY(4), amount DECIMAL(5,2))" );
        DBConnection con = new DBConnection();
        con.setJdbcUrl( db.url( database ) );
        con.setJdbcUser( db.user );
        con.setJdbcPassword( db.password );
        con.setDatabaseName( database );
        DatabaseInfos infos = new DatabaseInfosMySQL( con );
        // The connection has to be open before execute is called further down.
        con.openConnection( infos );
        try {
            DefaultInsertDataCommand cmd = new DefaultInsertDataCommand( infos, "t" );
            cmd.addColumn( column( "id", Types.INTEGER ), 1 );
            cmd.addColumn( column( "txt", Types.VARCHAR ), "O'Brien" );
            cmd.addColumn( column( "bin", Types.VARBINARY ), new byte[] { 1, (byte)0xAB } );
            cmd.addColumn( column( "amount", Types.DECIMAL ), null );
            // Traced: 1 stays bare, the quote in O'Brien is doubled, the bytes {1, 0xAB} become
            // X'01AB' and null becomes NULL; the column order follows the addColumn calls.
            assertEquals( "INSERT INTO t (id, txt, bin, amount) VALUES (1, 'O''Brien', X'01AB', NULL);", cmd.getSqlStatement() );

            // execute answers the number of rows written, here the single row.
            assertEquals( 1, cmd.execute() );
            // HEX turns the binary back into text, so the stored bytes can be compared with the
            // literal written above.
            try( Statement st = con.getConnection().createStatement(); ResultSet rs = st.executeQuery( "SELECT txt, HEX(bin), amount FROM t" ) ) {
                assertTrue( rs.next() );
                assertEquals( "O'Brien", rs.getString( 1 ) );
                assertEquals( "01AB", rs.getString( 2 ) );
                assertEquals( null, rs.getObject( 3 ) );
            }
        } finally {
            con.closeConnection();
        }
    }

    @Test
    void onlyThePrimaryKeyIsAlteredAsThePrimaryKey() {
        Node index = NodeFactory.TAG.index.getInstance();
        index.readParameter( "index_name", "idx_name" );
        index.readParameter( "isprimarykey", "false" );
        // Neither the default nor the MSSQL primary-key command accepts an index whose
        // isprimarykey is false.
        assertFalse( new DefaultAlterPrimaryCommand( null, null, null ).accepts( index, ICommandFactory.COMMAND_TYPE.alter ) );
        assertFalse( new MSSQLAlterPrimaryCommand( null, null, null ).accepts( index, ICommandFactory.COMMAND_TYPE.alter ) );
        // The same node is reused, so only the flag differs between the refusal and the acceptance
        // that follow.
        index.readParameter( "isprimarykey", "true" );
        assertTrue( new DefaultAlterPrimaryCommand( null, null, null ).accepts( index, ICommandFactory.COMMAND_TYPE.alter ) );
    }

    @Test
    void anElementThatTheFactoryRejectsIsLeftOut() {
        // The factory returns null for condition elements, so the builder has no node for them.
        Constructor constructor = new Constructor( new NodeFactory() {
            @Override
            public Node createNode( String tag ) {
                return "condition".equals( tag ) ? null : super.createNode( tag );
            }
        } );
        constructor.startElement( "table" );
        constructor.startElement( "condition" );
        constructor.endCurrentElement( "condition" );
        constructor.startElement( "column" );
        constructor.endCurrentElement( "column" );
        constructor.endCurrentElement( "table" );
        // Only the column ends up under the table. The end call for the refused element still
        // keeps the nesting balanced, so the current node is null once the root is closed.
        assertEquals( 1, constructor.getRoot().getAllChildren().size() );
        assertEquals( null, constructor.getCurrentNode() );
    }

    /**
     * Builds the column metadata given to addColumn; DATA_TYPE holds the Types constant written as
     * decimal text.
     */
    private static AttributeMap<String> column( String name, int type ) {
        AttributeMap<String> map = new AttributeMap<>();
        map.put( "COLUMN_NAME", name );
        map.put( "DATA_TYPE", String.valueOf( type ) );
        return map;
    }
}
