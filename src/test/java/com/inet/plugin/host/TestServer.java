package com.inet.plugin.host;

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.inet.logging.LogManager;

/**
 * The server of the tests: started once per test run through the launcher on a fresh MariaDB database (the server of
 * .ci/run; other connection data by -Dtest.mariadb.url/user/password), with HTTP helpers for its servlets. The log
 * goes to target/launcher-test.log.
 */
public final class TestServer
{
    /** The password of the master account. */
    public static final String     MASTER_PASSWORD = "launcher-test";

    /** The address of the mailbox that the server reads (IMAP login "helpdesk"); also the sender of its mails. */
    public static final String     MAILBOX         = "helpdesk@localhost";

    /** The database of the test server (-Dtest.server.database). */
    public static final String     DATABASE        = setting( "test.server.database", "dbu_launcher" );

    /**
     * Created eagerly; only get() starts it, and the synchronized get() keeps two tests from
     * starting it at once.
     */
    private static final TestServer INSTANCE        = new TestServer();

    private final String           url             = setting( "test.mariadb.url", "jdbc:mysql://127.0.0.1:3306/" );

    private final String           user            = setting( "test.mariadb.user", "dbtest" );

    private final String           password        = setting( "test.mariadb.password", "dbtest" );

    private int                    port;

    private GreenMail              mail;

    private boolean                started;

    /**
     * A HTTP answer.
     * @param code the status code
     * @param body the body as text
     */
    public static record Answer(int code, String body) {
    }

    private TestServer()
    {
    }

    /**
     * Starts the server at the first call and waits until its vetoes are lifted (/rpc answers).
     * @return the running test server
     * @throws Exception if it does not start
     */
    public static synchronized TestServer get() throws Exception
    {
        // started is set only after start() returns, so a failed start is tried again on the next
        // call, dropping the database anew.
        if( !INSTANCE.started ) {
            INSTANCE.start();
            INSTANCE.started = true;
        }
        return INSTANCE;
    }

    /**
     * A system property wins over the environment variable, which is the name in upper case with
     * dots as underscores (test.mariadb.url becomes TEST_MARIADB_URL); otherwise the default is
     * used.
     */
    private static String setting( String property, String def )
    {
        String value = System.getProperty( property );
        if( value == null ) {
            value = System.getenv( property.toUpperCase().replace( '.', '_' ) );
        }
        return value != null ? value : def;
    }

    private void start() throws Exception
    {
        // Connects to the server without a database; dropping and creating it gives every run an
        // empty database.
        try( Connection con = DriverManager.getConnection( url, user, password ); Statement st = con.createStatement() ) {
            st.execute( "DROP DATABASE IF EXISTS " + DATABASE );
            st.execute( "CREATE DATABASE " + DATABASE );
        }
        URI server = URI.create( url.substring( "jdbc:".length() ) );
        Path data = Paths.get( "target", "launcher-data" ).toAbsolutePath();
        if( Files.exists( data ) ) {
            try( Stream<Path> files = Files.walk( data ) ) {
                // Reverse order puts children before their parents, so files go before the
                // directories that hold them; File.delete does not remove a directory that still
                // has content.
                files.sorted( Comparator.reverseOrder() ).map( Path::toFile ).forEach( File::delete );
            }
        }
        // The directory must exist before FileOutputStream opens the log file in it.
        new File( "target" ).mkdirs();
        LogManager.setLogStream( new PrintStream( new FileOutputStream( "target/launcher-test.log" ), true, "UTF-8" ) );
        // Port 0 lets the system pick a free port. The socket is closed again so that the server
        // can bind it, so the port is only likely to be free still.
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
        settings.setProperty( "db.name", DATABASE );
        settings.setProperty( "db.user", user );
        settings.setProperty( "db.password", password );
        // a local mail server: SMTP for the server's mails, IMAP for the mailbox it reads
        mail = new GreenMail( ServerSetup.dynamicPort( new ServerSetup[] { new ServerSetup( 0, "127.0.0.1", "smtp" ),
                                                                           new ServerSetup( 0, "127.0.0.1", "imap" ) } ) );
        mail.start();
        // These login and password values must match mail.imap.user and mail.imap.password below.
        mail.setUser( MAILBOX, "helpdesk", "helpdesk" );
        settings.setProperty( "mail.smtp.host", "127.0.0.1" );
        settings.setProperty( "mail.smtp.port", String.valueOf( mail.getSmtp().getPort() ) );
        settings.setProperty( "mail.sender", MAILBOX );
        settings.setProperty( "mail.imap.host", "127.0.0.1" );
        settings.setProperty( "mail.imap.port", String.valueOf( mail.getImap().getPort() ) );
        settings.setProperty( "mail.imap.user", "helpdesk" );
        settings.setProperty( "mail.imap.password", "helpdesk" );
        HelpdeskLauncher.start( settings );
        // 503 while a veto runs (database connection, plug-in init, search index)
        for( int i = 0; i < 300 && post( "/rpc/StartInfo", "", master() ).code() == 503; i++ ) {
            Thread.sleep( 1000 );
        }
    }

    /**
     * @return the HTTP port of the server
     */
    public int port()
    {
        return port;
    }

    /**
     * @return the local mail server (SMTP and IMAP on 127.0.0.1) that the server sends to and reads from
     */
    public GreenMail mail()
    {
        return mail;
    }

    /**
     * @return a new connection to the server's database
     * @throws SQLException if it fails
     */
    public Connection connection() throws SQLException
    {
        // Appends the database name, so url must end with "/" as the default does.
        return DriverManager.getConnection( url + DATABASE, user, password );
    }

    /**
     * Reads one number from the server's database.
     * @param sql a query with one parameter
     * @param param the parameter
     * @return the first column of the first row, -1 if there is no row
     * @throws SQLException if it fails
     */
    public int query( String sql, Object param ) throws SQLException
    {
        try( Connection con = connection(); PreparedStatement st = con.prepareStatement( sql ) ) {
            st.setObject( 1, param );
            try( ResultSet rs = st.executeQuery() ) {
                // A NULL value reads as 0. A stored -1 cannot be told apart from no row, and
                // waitFor keeps waiting on it.
                return rs.next() ? rs.getInt( 1 ) : -1;
            }
        }
    }

    /**
     * Waits (at most 60 s) until a query finds a row, for the work the server does in the background.
     * @param sql a query with one parameter
     * @param param the parameter
     * @return the first column of the first row
     * @throws Exception if it fails or there is no row in time
     */
    public int waitFor( String sql, Object param ) throws Exception
    {
        // 120 polls 500 ms apart give the 60 s, plus the time of the queries.
        for( int i = 0; i < 120; i++ ) {
            int value = query( sql, param );
            if( value != -1 ) {
                return value;
            }
            Thread.sleep( 500 );
        }
        // An AssertionError, so JUnit reports a failed test rather than an error.
        throw new AssertionError( "No row for " + sql + " with " + param );
    }

    /**
     * @return the Authorization header of the master account
     */
    public static String master()
    {
        return basic( "Master", MASTER_PASSWORD );
    }

    /**
     * @param login the login name
     * @param password the password
     * @return the Authorization header of HTTP basic authentication
     */
    public static String basic( String login, String password )
    {
        return "Basic " + Base64.getEncoder().encodeToString( (login + ":" + password).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sends a request and reads the answer.
     * @param method the HTTP method
     * @param path the path, e.g. /rpc/StartInfo
     * @param body the body or null
     * @param authorization the Authorization header or null
     * @return the answer
     * @throws Exception if the request fails
     */
    public Answer request( String method, String path, String body, String authorization ) throws Exception
    {
        // Every call opens a new connection to the loopback address on the port chosen at start.
        HttpURLConnection con = (HttpURLConnection)new URL( "http://127.0.0.1:" + port + path ).openConnection();
        con.setRequestMethod( method );
        if( authorization != null ) {
            con.setRequestProperty( "Authorization", authorization );
        }
        if( body != null ) {
            // setDoOutput must come before getOutputStream. An empty body, as the StartInfo poll
            // sends, still makes a POST with zero bytes.
            con.setDoOutput( true );
            try( OutputStream out = con.getOutputStream() ) {
                out.write( body.getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        // getInputStream throws for codes of 400 and above, so the error stream is read then. It
        // can be null when there is no body, which gives "".
        int code = con.getResponseCode();
        try( InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream() ) {
            return new Answer( code, in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * A POST request.
     * @param path the path
     * @param body the body
     * @param authorization the Authorization header or null
     * @return the answer
     * @throws Exception if the request fails
     */
    public Answer post( String path, String body, String authorization ) throws Exception
    {
        return request( "POST", path, body, authorization );
    }

    /**
     * Calls a JSON-RPC command as the master account; the servlet encodes its answer, which is decoded here.
     * @param command the command with its method, e.g. StartInfo or com.inet.helpdesk.shared.communication.X/method
     * @param json the JSON body
     * @return the decoded JSON answer
     * @throws Exception if the request fails or does not answer 200
     */
    public String rpc( String command, String json ) throws Exception
    {
        Answer answer = post( "/rpc/" + command, json, master() );
        if( answer.code() != 200 ) {
            throw new IllegalStateException( "/rpc/" + command + " answered " + answer.code() + ": " + answer.body() );
        }
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so a wrapped or newline-ended body still decodes.
        return new String( Base64.getMimeDecoder().decode( answer.body() ), StandardCharsets.UTF_8 );
    }
}
