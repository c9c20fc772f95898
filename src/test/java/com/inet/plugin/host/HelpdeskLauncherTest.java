package com.inet.plugin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.logging.LogManager;

/**
 * Starts the server through the launcher on a fresh MariaDB database (the server of .ci/run; other connection data by
 * -Dtest.mariadb.url/user/password) and asks /rpc/StartInfo with and without a login.
 */
class HelpdeskLauncherTest
{
    private static final String MASTER_PASSWORD = "launcher-test";

    private static String setting( String property, String def )
    {
        String value = System.getProperty( property );
        if( value == null ) {
            value = System.getenv( property.toUpperCase().replace( '.', '_' ) );
        }
        return value != null ? value : def;
    }

    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void startInfoWithAndWithoutLogin() throws Exception
    {
        String url = setting( "test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/" );
        String user = setting( "test.mariadb.user", "dbtest" );
        String password = setting( "test.mariadb.password", "dbtest" );
        String database = "dbu_launcher";
        try( Connection con = DriverManager.getConnection( url, user, password ); Statement st = con.createStatement() ) {
            st.execute( "DROP DATABASE IF EXISTS " + database );
            st.execute( "CREATE DATABASE " + database );
        }
        URI server = URI.create( url.substring( "jdbc:".length() ) );

        Path data = Paths.get( "target", "launcher-data" ).toAbsolutePath();
        if( Files.exists( data ) ) {
            try( Stream<Path> files = Files.walk( data ) ) {
                files.sorted( Comparator.reverseOrder() ).map( Path::toFile ).forEach( File::delete );
            }
        }
        new File( "target" ).mkdirs();
        LogManager.setLogStream( new PrintStream( new FileOutputStream( "target/launcher-test.log" ), true, "UTF-8" ) );
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }

        Properties settings = new Properties();
        settings.setProperty( "datadir", data.toString() );
        settings.setProperty( "http.port", String.valueOf( port ) );
        settings.setProperty( "master.password", MASTER_PASSWORD );
        settings.setProperty( "db.type", "mysql" );
        settings.setProperty( "db.host", server.getHost() );
        settings.setProperty( "db.port", String.valueOf( server.getPort() < 0 ? 3306 : server.getPort() ) );
        settings.setProperty( "db.name", database );
        settings.setProperty( "db.user", user );
        settings.setProperty( "db.password", password );
        Server http = HelpdeskLauncher.start( settings );
        try {
            URL startInfo = new URL( "http://127.0.0.1:" + port + "/rpc/StartInfo" );
            String master = "Basic " + Base64.getEncoder().encodeToString( ("Master:" + MASTER_PASSWORD).getBytes( StandardCharsets.UTF_8 ) );
            // 503 while a veto runs (database connection, plug-in init, search index)
            HttpURLConnection con = post( startInfo, master );
            for( int i = 0; i < 300 && con.getResponseCode() == 503; i++ ) {
                Thread.sleep( 1000 );
                con = post( startInfo, master );
            }
            assertEquals( 200, con.getResponseCode() );
            try( InputStream in = con.getInputStream() ) {
                String body = new String( Base64.getMimeDecoder().decode( in.readAllBytes() ), StandardCharsets.UTF_8 );
                assertTrue( body.startsWith( "{" ), body );
            }

            assertEquals( 401, post( startInfo, null ).getResponseCode() );
            String wrong = "Basic " + Base64.getEncoder().encodeToString( "Master:wrong".getBytes( StandardCharsets.UTF_8 ) );
            assertEquals( 401, post( startInfo, wrong ).getResponseCode() );
        } finally {
            http.stop();
        }
    }

    private static HttpURLConnection post( URL url, String authorization ) throws Exception
    {
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod( "POST" );
        con.setDoOutput( true );
        if( authorization != null ) {
            con.setRequestProperty( "Authorization", authorization );
        }
        try( OutputStream out = con.getOutputStream() ) {
            out.write( new byte[0] );
        }
        return con;
    }
}
