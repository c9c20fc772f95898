/*
 * Checks that DatabaseConfigInfo derives the JDBC URL, the URL without database and the driver
 * class from what is set on it: database type, host, port, catalog, SID or custom URL. Each test
 * builds an instance through info() and compares the getters with fixed strings.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;

import org.junit.jupiter.api.Test;

/**
 * The JDBC URL and driver per database type that the server, the database update and the connection
 * tests connect with; MySQL, the type of every server test, aside.
 */
public class DatabaseConfigInfoTest
{
    /**
     * Sets only the type, host, port and catalog; any other value a type needs, such as the Oracle
     * SID or the custom URL, the caller sets afterwards.
     */
    private static DatabaseConfigInfo info( DatabaseType type, String host, String port, String catalog )
    {
        DatabaseConfigInfo info = new DatabaseConfigInfo();
        info.setDriver( type );
        info.setHost( host );
        info.setPort( port );
        info.setCatalog( catalog );
        return info;
    }

    @Test
    public void msSqlOracleOdbc()
    {
        DatabaseConfigInfo mssql = info( DatabaseType.inetdae7, "dbhost", "1433", "helpdesk" );
        assertEquals( "jdbc:inetdae7:dbhost:1433?database=helpdesk", mssql.getUrl() );
        assertEquals( "jdbc:inetdae7:dbhost:1433", mssql.getUrlWithoutDB() );
        assertEquals( "com.inet.tds.TdsDriver", mssql.getDriverClassName() );
        // A port that is not a number, here SQLEXPRESS, is expected after a backslash as an
        // instance name instead of as ":port".
        assertEquals( "jdbc:inetdae7:dbhost\\SQLEXPRESS?database=helpdesk", info( DatabaseType.inetdae7, "dbhost", "SQLEXPRESS", "helpdesk" ).getUrl() );

        DatabaseConfigInfo oracle = info( DatabaseType.inetora, "dbhost", "", "" );
        oracle.setSid( "ORCL" );
        // With an empty port the URL is expected to carry 1521 and the SID, while the empty
        // catalog plays no part.
        assertEquals( "jdbc:inetora:dbhost:1521:ORCL", oracle.getUrl() );
        assertEquals( "com.inet.ora.OraDriver", oracle.getDriverClassName() );

        DatabaseConfigInfo odbc = info( DatabaseType.odbc, "", "", "TicketSource" );
        assertEquals( "jdbc:odbc:TicketSource", odbc.getUrl() );
        // For ODBC the catalog is the data source name in the URL, and no catalog is handed to the
        // connection.
        assertNull( odbc.getCatalogForConnection() );
    }

    @Test
    public void otherUsesTheCustomUrlAndTheDriverForIt()
    {
        DatabaseConfigInfo other = info( DatabaseType.other, "", "", "" );
        other.setCustomUrl( "jdbc:postgresql://dbhost:5432/helpdesk" );
        assertEquals( "jdbc:postgresql://dbhost:5432/helpdesk", other.getUrl() );
        // The custom URL is the only input set here, so the PostgreSQL driver class must follow
        // from it.
        assertEquals( "org.postgresql.Driver", other.getDriverClassName() );
    }
}
