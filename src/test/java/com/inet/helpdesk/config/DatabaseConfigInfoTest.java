package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;

import org.junit.jupiter.api.Test;

/**
 * The JDBC URL and driver per database type that the server, the database update and the connection
 * tests connect with.
 */
public class DatabaseConfigInfoTest
{
    private static DatabaseConfigInfo info( DatabaseType type, String host, String port, String catalog )
    {
        DatabaseConfigInfo info = new DatabaseConfigInfo();
        info.setDbName( "HDS" );
        info.setDriver( type );
        info.setHost( host );
        info.setPort( port );
        info.setCatalog( catalog );
        info.setUser( "helpdesk" );
        info.setDecodedPassword( "s3cr3t".toCharArray() );
        return info;
    }

    @Test
    public void mysql()
    {
        DatabaseConfigInfo info = info( DatabaseType.mysql, "dbhost", "3306", "helpdesk" );
        assertEquals( "jdbc:mysql://dbhost:3306/helpdesk", info.getUrl() );
        assertEquals( "jdbc:mysql://dbhost:3306/", info.getUrlWithoutDB() );
        assertEquals( "helpdesk", info.getCatalogForConnection() );
        assertEquals( "com.mysql.cj.jdbc.Driver", info.getDriverClassName() );
        assertEquals( "jdbc:mysql://dbhost/helpdesk", info( DatabaseType.mysql, "dbhost", "", "helpdesk" ).getUrl() );
    }

    @Test
    public void msSqlOracleOdbc()
    {
        DatabaseConfigInfo mssql = info( DatabaseType.inetdae7, "dbhost", "1433", "helpdesk" );
        assertEquals( "jdbc:inetdae7:dbhost:1433?database=helpdesk", mssql.getUrl() );
        assertEquals( "jdbc:inetdae7:dbhost:1433", mssql.getUrlWithoutDB() );
        assertEquals( "com.inet.tds.TdsDriver", mssql.getDriverClassName() );
        assertEquals( "jdbc:inetdae7:dbhost\\SQLEXPRESS?database=helpdesk", info( DatabaseType.inetdae7, "dbhost", "SQLEXPRESS", "helpdesk" ).getUrl() );

        DatabaseConfigInfo oracle = info( DatabaseType.inetora, "dbhost", "", "" );
        oracle.setSid( "ORCL" );
        assertEquals( "jdbc:inetora:dbhost:1521:ORCL", oracle.getUrl() );
        assertEquals( "com.inet.ora.OraDriver", oracle.getDriverClassName() );

        DatabaseConfigInfo odbc = info( DatabaseType.odbc, "", "", "HelpDeskSource" );
        assertEquals( "jdbc:odbc:HelpDeskSource", odbc.getUrl() );
        assertNull( odbc.getCatalogForConnection() );
    }

    @Test
    public void otherUsesTheCustomUrlAndTheDriverForIt()
    {
        DatabaseConfigInfo other = info( DatabaseType.other, "", "", "" );
        other.setCustomUrl( "jdbc:postgresql://dbhost:5432/helpdesk" );
        assertEquals( "jdbc:postgresql://dbhost:5432/helpdesk", other.getUrl() );
        assertEquals( "org.postgresql.Driver", other.getDriverClassName() );
        assertEquals( DatabaseType.unknown, new DatabaseConfigInfo().getDriver() );
    }

    @Test
    public void storedAsJsonWithEncodedPassword()
    {
        DatabaseConfigInfoList list = new DatabaseConfigInfoList();
        list.add( info( DatabaseType.mysql, "dbhost", "3306", "helpdesk" ) );
        String json = list.toString();
        assertEquals( -1, json.indexOf( "s3cr3t" ) );

        DatabaseConfigInfo read = DatabaseConfigInfoList.valueOf( json ).get( "HDS" );
        assertEquals( "s3cr3t", read.getDecodedPassword() );
        assertEquals( "jdbc:mysql://dbhost:3306/helpdesk", read.getUrl() );
        assertEquals( list.get( 0 ), read );
        read.setPort( "3307" );
        assertNotEquals( list.get( 0 ), read );
    }
}
