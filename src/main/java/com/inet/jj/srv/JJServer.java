package com.inet.jj.srv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server core of the helpdesk: it keeps the named data sources (user data sources, "UDS") and
 * hands out JDBC connections to them, keeps the named commands (SQL text or a
 * {@link JavaCommandFactory}), and after {@link #start()} lets clients run these commands over a socket
 * on the loopback address.
 * <p>
 * The wire form. All numbers are little-endian. A message is one or more packets; a packet is a 2-byte
 * header and its payload. The header's low 14 bits give the length of the packet including the header
 * (at most 16383), bit 14 marks a login message, bit 15 says that more packets of the message follow.
 * Inside a message: an int has 4 bytes, a long 8, a string is an int char count (-1 for null) and the
 * chars with 2 bytes each, a value is a tag byte and its data (0 null, 1 int, 2 long, 3 double as its
 * long bits, 4 string, 5 bytes as int length and bytes, 6 timestamp as long millis, 7 boolean as one
 * byte, 8 decimal as string).
 * <ul>
 * <li>Login (login bit set): string data source. It is followed by one packet that carries the
 * client's host name as a string (the HTTP tunnel writes it for the client). Reply: byte 0 or byte 1
 * and a string error message.</li>
 * <li>Command: byte 'Q' (executeQuery), 'U' (executeUpdate) or 'E' (execute); string command name; int
 * max rows (0 = all); int parameter count; then per parameter an int index (1-based) or 0 and a string
 * name for a named parameter, and the value; for 'Q' then the int number of rows to send now and, if the
 * client asks for them, the int result set type and concurrency ({@link ResultSet} constants). Reply:
 * byte 1, string message, string SQL state on error; else byte 0 and then for 'Q' the int column count,
 * per column the string label and int {@link Types} code, and the rows; for 'U' the int update count;
 * for 'E' a byte 0 or 1. Rows are per row a byte 1 and the values, and a byte 0 at the end; fewer rows
 * than asked for mean that the result set has no more.</li>
 * <li>The result set of the last 'Q' stays open, with its statement and connection, until the client
 * closes it, the next 'Q' runs or the session ends. Requests on it, each answered by byte 0 or the
 * error reply as above: 'F' and an int count (fetch the next rows; the reply has the rows), 'V' and an
 * int column index or 0 and a string column label, and a value (the value's tag picks updateInt,
 * updateString, ...), 'M' (moveToInsertRow), 'I' (insertRow), 'R' (updateRow), 'D' (deleteRow),
 * 'C' (close).</li>
 * <li>Byte 'X' ends the session, the server closes the socket.</li>
 * </ul>
 */
public class JJServer
{
    /**
     * The low 14 bits of a header; the length includes the 2 header bytes, so a packet carries at
     * most 16381 payload bytes.
     */
    private static final int                       MAX_PACKET_LENGTH = 0x3FFF;

    /**
     * Set on every packet of a login message when writing; when reading, one packet with it is
     * enough to mark the whole message.
     */
    private static final int                       LOGIN_FLAG        = 0x4000;

    /**
     * Clear on the last packet of a message.
     */
    private static final int                       MORE_FLAG         = 0x8000;

    private final int                              port;

    private final ClassLoader                      classLoader;

    /**
     * Each entry holds the connection properties plus the JDBC URL under "url"; getConnection
     * takes "url" out again before connecting.
     */
    private final Map<String, Properties>          dataSources       = new ConcurrentHashMap<>();

    /**
     * An entry exists only if the driver class could be loaded; without one, getConnection goes
     * through the DriverManager.
     */
    private final Map<String, Driver>              drivers           = new ConcurrentHashMap<>();

    /**
     * A value is either SQL text (String) or a JavaCommandFactory.
     */
    private final Map<String, Object>              commands          = new ConcurrentHashMap<>();

    /**
     * Holds only names that are registered commands; names run as plain SQL text are never
     * counted.
     */
    private final Map<String, QueryStatistic>      statistics        = new ConcurrentHashMap<>();

    /**
     * A plain list, so every access synchronizes on the list itself.
     */
    private final List<Session>                    sessions          = new ArrayList<>();

    /**
     * The volatile flags and log settings are read by the client threads without a lock.
     */
    private volatile boolean                       queryStatistics;

    private volatile boolean                       onlyCommandMode;

    private volatile int                           logLevel          = 1;

    private volatile PrintStream                   logStream;

    /**
     * Guarded by this; start and stop are synchronized.
     */
    private ServerSocket                           serverSocket;

    /**
     * Creates a server that is not yet listening.
     *
     * @param port the port to listen on after {@link #start()}
     * @param classLoader the class loader for the JDBC driver classes and the client threads
     */
    public JJServer( int port, ClassLoader classLoader )
    {
        this.port = port;
        // Without a class loader the one that loaded this class is used.
        this.classLoader = classLoader != null ? classLoader : JJServer.class.getClassLoader();
    }

    /**
     * Registers a data source.
     *
     * @param id the name of the data source, e.g. "HDS"
     * @param driverClassName the class name of the JDBC driver (loaded with the server's class loader),
     *            null to find the driver through the DriverManager
     * @param url the JDBC URL
     * @param info the connection properties, at least "user" and "password"
     */
    public void addUDS( String id, String driverClassName, String url, Properties info )
    {
        Driver driver = null;
        if( driverClassName != null )
        {
            try
            {
                // The driver is created with the server's class loader. If this fails, the data
                // source is still added and its connections go through the DriverManager.
                driver = (Driver)Class.forName( driverClassName, true, classLoader ).getDeclaredConstructor().newInstance();
            }
            catch( Exception e )
            {
                log( 1, "JDBC driver " + driverClassName + " not loaded, using DriverManager: " + e );
            }
        }
        // The caller's properties are copied, so changing them later does not change the data
        // source. A "url" entry in them is overwritten by the URL.
        Properties props = new Properties();
        if( info != null )
        {
            props.putAll( info );
        }
        props.setProperty( "url", url );
        dataSources.put( id, props );
        // Re-adding an ID without a loadable driver must drop the old driver; otherwise it would
        // still be used for the new URL.
        if( driver != null )
        {
            drivers.put( id, driver );
        }
        else
        {
            drivers.remove( id );
        }
        log( 2, "data source " + id + " added: " + url );
    }

    /**
     * Registers a data source.
     *
     * @param id the name of the data source
     * @param driverClassName the class name of the JDBC driver, null if it is registered already
     * @param url the JDBC URL
     * @param user the database user
     * @param password the password
     */
    public void addUDS( String id, String driverClassName, String url, String user, String password )
    {
        Properties info = new Properties();
        // Properties cannot hold null values, so a missing user or password is stored as an empty
        // string.
        info.setProperty( "user", user == null ? "" : user );
        info.setProperty( "password", password == null ? "" : password );
        addUDS( id, driverClassName, url, info );
    }

    /**
     * @param id the name of the data source
     * @return a copy of the data source's properties with its "url", "user" and "password", or null if
     *         there is no such data source
     */
    public Properties getUDS( String id )
    {
        Properties props = dataSources.get( id );
        if( props == null )
        {
            return null;
        }
        // A copy, so callers cannot change the stored entry that client threads read.
        Properties copy = new Properties();
        copy.putAll( props );
        return copy;
    }

    /**
     * Removes a data source. Connections already handed out stay open.
     *
     * @param id the name of the data source
     */
    public void removeUDS( String id )
    {
        drivers.remove( id );
        if( dataSources.remove( id ) != null )
        {
            log( 2, "data source " + id + " removed" );
        }
    }

    /**
     * Opens a new connection to a data source. The caller closes it.
     *
     * @param id the name of the data source
     * @return the connection
     * @throws SQLException if there is no such data source or the database refuses the connection
     */
    public Connection getConnection( String id ) throws SQLException
    {
        Properties props = dataSources.get( id );
        if( props == null )
        {
            throw new SQLException( "Unknown data source: " + id, "08001" );
        }
        // The stored properties are shared by all threads, so "url" is removed from a copy and is
        // not handed to the driver as a connection property.
        Properties info = new Properties();
        info.putAll( props );
        String url = (String)info.remove( "url" );
        Driver driver = drivers.get( id );
        if( driver == null )
        {
            return DriverManager.getConnection( url, info );
        }
        // A JDBC driver returns null for a URL it does not take, rather than throwing; that case
        // is turned into an exception here.
        Connection con = driver.connect( url, info );
        if( con == null )
        {
            throw new SQLException( "The driver " + driver.getClass().getName() + " does not take the URL " + url, "08001" );
        }
        return con;
    }

    /**
     * Registers a command given as SQL text; its "?" are the parameters.
     *
     * @param name the name of the command
     * @param sql the SQL text
     */
    public void addCommand( String name, String sql )
    {
        commands.put( name, sql );
    }

    /**
     * Registers a command written in Java.
     *
     * @param name the name of the command
     * @param factory creates the command on each run
     */
    public void addCommand( String name, JavaCommandFactory factory )
    {
        commands.put( name, factory );
    }

    /**
     * @param name the name of the command
     * @return the command as registered: its SQL text (String) or its {@link JavaCommandFactory}; null if
     *         there is no such command
     */
    public Object getCommand( String name )
    {
        return commands.get( name );
    }

    /**
     * Prepares a registered command on a connection.
     *
     * @param name the name of the command
     * @param con the connection
     * @param rs the result set type and concurrency that the client asks for ({@link ResultSet} constants), null if
     *            it asks for none
     * @return the statement to set the parameters on and run
     * @throws SQLException if the command is not registered or cannot be prepared
     */
    PreparedStatement prepare( String name, Connection con, int[] rs ) throws SQLException
    {
        Object command = commands.get( name );
        PreparedStatement st;
        if( command instanceof JavaCommandFactory )
        {
            JavaCommandFactory factory = (JavaCommandFactory)command;
            // rs[0] is the result set type and rs[1] the concurrency, in that order.
            st = rs == null ? factory.prepareCommand( con ) : factory.prepareCommand( con, rs[0], rs[1] );
        }
        else if( command instanceof String || !onlyCommandMode )
        {
            // A name that is not registered is itself run as SQL text. This is reached only while
            // only-command mode is off.
            String sql = command instanceof String ? (String)command : name;
            st = rs == null ? con.prepareStatement( sql ) : con.prepareStatement( sql, rs[0], rs[1] );
        }
        else
        {
            throw new SQLException( "Unknown command: " + name, "42000" );
        }
        // A factory may return null; this keeps callers from getting a null statement.
        if( st == null )
        {
            throw new SQLException( "Command " + name + " could not be prepared" );
        }
        return st;
    }

    /**
     * @param enable true to count how often and how long each command runs
     */
    public void setEnableQueryStatistics( boolean enable )
    {
        queryStatistics = enable;
    }

    /**
     * @return a copy of the statistics per registered command name, null if the statistics are off
     */
    public Map<String, QueryStatistic> getQueryStatistics()
    {
        // Turning statistics off only hides and stops the counts. The old entries stay in the map
        // and show again when they are turned back on.
        if( !queryStatistics )
        {
            return null;
        }
        Map<String, QueryStatistic> copy = new HashMap<>();
        for( Map.Entry<String, QueryStatistic> entry : statistics.entrySet() )
        {
            // Copies, so the caller's values do not keep changing while clients run commands.
            copy.put( entry.getKey(), entry.getValue().copy() );
        }
        return copy;
    }

    /**
     * @param onlyCommands true: clients can only run registered commands; false: a request for a name
     *            that is not registered runs the name as SQL text
     */
    public void setOnlyCommandMode( boolean onlyCommands )
    {
        onlyCommandMode = onlyCommands;
    }

    /**
     * @param level 1 logs start, stop and errors, 2 also data sources and clients, 3 also every command
     */
    public void setLogLevel( int level )
    {
        logLevel = level;
    }

    /**
     * @param stream the stream to log to, null for no log
     */
    public void setLogStream( PrintStream stream )
    {
        logStream = stream;
    }

    /**
     * Starts listening for clients on the loopback address. Does nothing if the server is listening
     * already.
     *
     * @throws IOException if the port cannot be opened
     */
    public synchronized void start() throws IOException
    {
        if( serverSocket != null )
        {
            return;
        }
        // Backlog 50, bound to the loopback address only, so only clients on the same machine can
        // connect.
        ServerSocket socket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
        // The field is set before the thread starts, so a second start returns early.
        serverSocket = socket;
        // The acceptor gets the socket itself, not the field. After stop sets the field to null,
        // the loop still sees its socket closed and ends.
        Thread acceptor = new Thread( () -> accept( socket ), "JJServer " + port );
        // Daemon threads do not keep the JVM running.
        acceptor.setDaemon( true );
        acceptor.start();
        log( 1, "listening on " + socket.getInetAddress().getHostAddress() + ":" + port );
    }

    /**
     * Stops listening and closes the connections of all clients.
     */
    public synchronized void stop()
    {
        if( serverSocket == null )
        {
            return;
        }
        try
        {
            serverSocket.close();
        }
        catch( IOException e )
        {
            log( 1, "close: " + e );
        }
        // With the field null, start can open a new socket.
        serverSocket = null;
        List<Session> open;
        synchronized( sessions )
        {
            // A copy, because session.close removes the session from this list under the same
            // lock. Iterating the list itself would fail.
            open = new ArrayList<>( sessions );
        }
        for( Session session : open )
        {
            session.close();
        }
        log( 1, "stopped" );
    }

    /**
     * @return the number of clients connected now
     */
    public int getConnectedClientCount()
    {
        synchronized( sessions )
        {
            return sessions.size();
        }
    }

    /**
     * @param dataSource the name of a data source
     * @return the host names of the clients logged in to that data source, one entry per client
     */
    public List<String> getConnectedHostNames( String dataSource )
    {
        List<String> hosts = new ArrayList<>();
        synchronized( sessions )
        {
            for( Session session : sessions )
            {
                // A null data source matches nothing. Sessions that have not logged in have no
                // data source and never match.
                if( dataSource != null && dataSource.equals( session.dataSource ) )
                {
                    hosts.add( session.host );
                }
            }
        }
        return hosts;
    }

    private void accept( ServerSocket socket )
    {
        // Ends when stop closes the socket. accept then throws, and the closed check keeps that
        // from being logged as an error.
        while( !socket.isClosed() )
        {
            try
            {
                Socket client = socket.accept();
                // The Session constructor asks for the host name, which can mean a name lookup on
                // this thread before the next client is accepted.
                Session session = new Session( client );
                // The session is listed before its thread starts, so stop can close it even if its
                // thread has not run yet.
                synchronized( sessions )
                {
                    sessions.add( session );
                }
                Thread thread = new Thread( session, "JJServer client " + client.getRemoteSocketAddress() );
                thread.setDaemon( true );
                // Client threads run with the server's class loader as their context class loader.
                thread.setContextClassLoader( classLoader );
                thread.start();
            }
            catch( IOException e )
            {
                if( !socket.isClosed() )
                {
                    log( 1, "accept: " + e );
                }
            }
        }
    }

    private void log( int level, String msg )
    {
        // logStream is read once, so a concurrent setLogStream(null) between the check and println
        // cannot cause a NullPointerException.
        PrintStream stream = logStream;
        if( stream != null && level <= logLevel )
        {
            stream.println( "JJServer: " + msg );
        }
    }

    private void count( String name, long start, boolean failed )
    {
        // The duration is in milliseconds from start. Failed runs are counted too, marked as
        // failed.
        if( queryStatistics && commands.containsKey( name ) )
        {
            statistics.computeIfAbsent( name, QueryStatistic::new ).add( System.currentTimeMillis() - start, failed );
        }
    }

    /**
     * One connected client.
     */
    private class Session implements Runnable
    {
        private final Socket socket;

        /**
         * Null until a login succeeds; commands are refused while it is null.
         */
        private String       dataSource;

        /**
         * Starts as the socket's host name and is replaced by the non-empty name the client sends
         * at login.
         */
        private String       host;

        /** The result set of the last query, with its statement and connection; null if none is open. */
        private ResultSet         results;

        private PreparedStatement statement;

        private Connection        connection;

        /** How many rows the open result set may still send (its max rows). */
        private int               rowsLeft;

        Session( Socket socket )
        {
            this.socket = socket;
            // getHostName may do a reverse name lookup.
            this.host = socket.getInetAddress().getHostName();
        }

        @Override
        public void run()
        {
            log( 2, "client connected from " + socket.getRemoteSocketAddress() );
            // Closing these streams also closes the socket.
            try( InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream() )
            {
                while( true )
                {
                    // Null means the client closed the connection between two messages, which ends
                    // the session normally.
                    Message request = Message.read( in );
                    if( request == null )
                    {
                        break;
                    }
                    if( request.login )
                    {
                        // The host name comes in a message of its own. If the stream ends before
                        // it, the session ends without a reply.
                        Message hostPacket = Message.read( in );
                        if( hostPacket == null )
                        {
                            break;
                        }
                        write( out, login( request, hostPacket ) );
                        // A client may log in again: a successful login switches the data source,
                        // and a failed one keeps the previous one.
                        continue;
                    }
                    int kind = request.readByte();
                    // 'X' gets no reply; the finally block closes the socket.
                    if( kind == 'X' )
                    {
                        break;
                    }
                    // Every kind other than Q, U and E goes to onResults, which answers an unknown
                    // kind with an error reply, not by ending the session.
                    write( out, "QUE".indexOf( kind ) >= 0 ? runCommand( kind, request ) : onResults( kind, request ) );
                }
            }
            catch( IOException e )
            {
                if( !socket.isClosed() )
                {
                    log( 2, "client " + host + ": " + e );
                }
            }
            finally
            {
                // Removes the session from the list and closes the socket before the database
                // resources are closed.
                close();
                try
                {
                    closeResults();
                }
                catch( SQLException | RuntimeException e )
                {
                    log( 1, "client " + host + ": " + e );
                }
                log( 2, "client " + host + " disconnected" );
            }
        }

        private Message login( Message request, Message hostPacket ) throws IOException
        {
            Message reply = new Message();
            String source = request.readString();
            String clientHost = hostPacket.readString();
            if( !dataSources.containsKey( source ) )
            {
                reply.writeByte( 1 );
                reply.writeString( "Unknown data source: " + source );
                return reply;
            }
            dataSource = source;
            if( clientHost != null && !clientHost.isEmpty() )
            {
                host = clientHost;
            }
            log( 2, "client " + host + " logged in to " + source );
            reply.writeByte( 0 );
            return reply;
        }

        private Message runCommand( int kind, Message request ) throws IOException
        {
            // The whole request is read before anything runs. A cut-off request throws IOException
            // here and ends the session with no reply.
            String name = request.readString();
            int maxRows = request.readInt();
            List<Object[]> params = new ArrayList<>();
            for( int count = request.readInt(); count > 0; count-- )
            {
                int index = request.readInt();
                // Per parameter: index, then the name (only when the index is 0) or null, then the
                // value, in the order the wire form gives them.
                params.add( new Object[] { index, index == 0 ? request.readString() : null, request.readValue() } );
            }
            int first = kind == 'Q' ? request.readInt() : 0;
            // Type and concurrency are optional; they are read only if bytes remain after the row
            // count.
            int[] rs = kind == 'Q' && request.hasMore() ? new int[] { request.readInt(), request.readInt() } : null;
            long start = System.currentTimeMillis();
            Message reply = new Message();
            boolean failed = false;
            if( dataSource == null )
            {
                // This return comes before count, so requests made before login never show in the
                // statistics.
                reply.writeByte( 1 );
                reply.writeString( "Not logged in" );
                reply.writeString( "08003" );
                return reply;
            }
            log( 3, host + " runs " + name );
            Connection con = null;
            PreparedStatement st = null;
            try
            {
                // Every command gets a new connection. For 'Q' it stays open with the result set;
                // otherwise the finally block closes it.
                con = getConnection( dataSource );
                st = prepare( name, con, rs );
                for( Object[] param : params )
                {
                    setParameter( st, (Integer)param[0], (String)param[1], param[2] );
                }
                // Zero or a negative value leaves the driver's default, i.e. no limit.
                if( maxRows > 0 )
                {
                    st.setMaxRows( maxRows );
                }
                // The reply is built apart from the error reply, so a failure halfway drops any
                // partly written result.
                Message result = new Message();
                result.writeByte( 0 );
                switch( kind )
                {
                    case 'Q':
                        // A session has at most one open result set. The previous one is closed
                        // even if the new query then fails.
                        closeResults();
                        results = st.executeQuery();
                        statement = st;
                        connection = con;
                        // Ownership moves to the session fields; with the locals null, the finally
                        // block leaves the statement and connection open.
                        st = null;
                        con = null;
                        // 0 means no limit. E.g. max rows 100: the first and all later fetches
                        // together send at most 100 rows.
                        rowsLeft = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
                        ResultSetMetaData meta = results == null ? null : results.getMetaData();
                        int columns = meta == null ? 0 : meta.getColumnCount();
                        result.writeInt( columns );
                        for( int i = 1; i <= columns; i++ )
                        {
                            result.writeString( meta.getColumnLabel( i ) );
                            result.writeInt( meta.getColumnType( i ) );
                        }
                        writeRows( result, first );
                        break;
                    case 'U':
                        result.writeInt( st.executeUpdate() );
                        break;
                    case 'E':
                        result.writeByte( st.execute() ? 1 : 0 );
                        break;
                    default:
                        throw new SQLException( "Unknown request kind " + kind );
                }
                reply = result;
            }
            catch( SQLException | RuntimeException e )
            {
                failed = true;
                reply = error( name, e );
            }
            finally
            {
                // Resources that are null are skipped. The statement is closed before the
                // connection; after a successful 'Q' both are null and nothing is closed.
                try( Connection c = con; PreparedStatement s = st )
                {
                    // closes the statement and the connection unless a result set keeps them open
                }
                catch( SQLException e )
                {
                    log( 1, name + ": " + e );
                }
            }
            // Counted only for registered command names; see count.
            count( name, start, failed );
            return reply;
        }

        /**
         * Runs a request on the open result set.
         *
         * @param kind the request: F, V, M, I, R, D or C
         * @param request the rest of the request
         * @return the reply
         * @throws IOException if the request is cut off
         */
        private Message onResults( int kind, Message request ) throws IOException
        {
            Message reply = new Message();
            // The success byte comes first; for 'F' the rows follow it.
            reply.writeByte( 0 );
            try
            {
                // 'C' is allowed without an open result set; closing nothing does nothing.
                if( results == null && "FVMIRD".indexOf( kind ) >= 0 )
                {
                    throw new SQLException( "No open result set", "24000" );
                }
                switch( kind )
                {
                    case 'F':
                        writeRows( reply, request.readInt() );
                        break;
                    case 'V':
                        int index = request.readInt();
                        // Column indexes are 1-based; index 0 means the column is found by its
                        // label.
                        updateValue( results, index == 0 ? results.findColumn( request.readString() ) : index, request.readValue() );
                        break;
                    case 'M':
                        results.moveToInsertRow();
                        break;
                    case 'I':
                        results.insertRow();
                        break;
                    case 'R':
                        results.updateRow();
                        break;
                    case 'D':
                        results.deleteRow();
                        break;
                    case 'C':
                        closeResults();
                        break;
                    default:
                        throw new SQLException( "Unknown request kind " + kind );
                }
                return reply;
            }
            catch( SQLException | RuntimeException e )
            {
                return error( "result set request " + (char)kind, e );
            }
        }

        /**
         * Writes the next rows of the open result set, at most as many as its max rows still allow.
         *
         * @param result the reply
         * @param count the number of rows asked for
         * @throws SQLException if the rows cannot be read
         */
        private void writeRows( Message result, int count ) throws SQLException
        {
            int columns = results == null ? 0 : results.getMetaData().getColumnCount();
            // next() is checked last, so no row is consumed when the count or max rows is used up.
            // E.g. max rows 100, 30 rows sent first: a fetch of 100 sends at most 70.
            for( ; count > 0 && rowsLeft > 0 && results != null && results.next(); count--, rowsLeft-- )
            {
                result.writeByte( 1 );
                for( int i = 1; i <= columns; i++ )
                {
                    result.writeValue( results.getObject( i ) );
                }
            }
            // The end marker is always written, even with no open result set or no rows.
            result.writeByte( 0 );
        }

        /**
         * Closes the open result set, its statement and its connection, if there is one.
         *
         * @throws SQLException if closing fails; the result set is no longer open anyway
         */
        private void closeResults() throws SQLException
        {
            // Closes in reverse order: result set, statement, connection. Null resources are
            // skipped.
            try( Connection c = connection; PreparedStatement s = statement; ResultSet r = results )
            {
                // The fields are cleared before any close runs, so a failing close still leaves no
                // result set open in the session.
                results = null;
                statement = null;
                connection = null;
            }
        }

        private Message error( String what, Exception e )
        {
            log( 1, what + ": " + e );
            Message reply = new Message();
            reply.writeByte( 1 );
            // A null message is sent as the text "null".
            reply.writeString( String.valueOf( e.getMessage() ) );
            // Exceptions other than SQLException send a null SQL state.
            reply.writeString( e instanceof SQLException ? ((SQLException)e).getSQLState() : null );
            return reply;
        }

        private void write( OutputStream out, Message reply ) throws IOException
        {
            reply.writeTo( out );
            // The client waits for each reply, so it is flushed at once.
            out.flush();
        }

        /**
         * Called from stop on another thread and again from run's finally; doing it twice is
         * harmless. Closing the socket makes a blocked read in run fail and end the thread.
         */
        void close()
        {
            synchronized( sessions )
            {
                sessions.remove( this );
            }
            try
            {
                socket.close();
            }
            catch( IOException e )
            {
                // closed anyway
            }
        }
    }

    private static void setParameter( PreparedStatement st, int index, String name, Object value ) throws SQLException
    {
        // Index 0 means a named parameter, which only a CallableStatement can take.
        if( index == 0 )
        {
            if( !(st instanceof CallableStatement) )
            {
                throw new SQLException( "The command takes no named parameter " + name );
            }
            ((CallableStatement)st).setObject( name, value );
        }
        else if( value == null )
        {
            // The value's type is not known for null, so Types.NULL is used.
            st.setNull( index, Types.NULL );
        }
        else if( value instanceof Integer )
        {
            st.setInt( index, ((Integer)value).intValue() );
        }
        else if( value instanceof Long )
        {
            st.setLong( index, ((Long)value).longValue() );
        }
        else if( value instanceof Double )
        {
            st.setDouble( index, ((Double)value).doubleValue() );
        }
        else if( value instanceof String )
        {
            st.setString( index, (String)value );
        }
        else if( value instanceof byte[] )
        {
            st.setBytes( index, (byte[])value );
        }
        else if( value instanceof Timestamp )
        {
            st.setTimestamp( index, (Timestamp)value );
        }
        else if( value instanceof Boolean )
        {
            st.setBoolean( index, ((Boolean)value).booleanValue() );
        }
        else if( value instanceof BigDecimal )
        {
            st.setBigDecimal( index, (BigDecimal)value );
        }
        else
        {
            st.setObject( index, value );
        }
    }

    private static void updateValue( ResultSet rs, int index, Object value ) throws SQLException
    {
        if( value == null )
        {
            rs.updateNull( index );
        }
        else if( value instanceof Integer )
        {
            rs.updateInt( index, ((Integer)value).intValue() );
        }
        else if( value instanceof Long )
        {
            rs.updateLong( index, ((Long)value).longValue() );
        }
        else if( value instanceof Double )
        {
            rs.updateDouble( index, ((Double)value).doubleValue() );
        }
        else if( value instanceof String )
        {
            rs.updateString( index, (String)value );
        }
        else if( value instanceof byte[] )
        {
            rs.updateBytes( index, (byte[])value );
        }
        else if( value instanceof Timestamp )
        {
            rs.updateTimestamp( index, (Timestamp)value );
        }
        else if( value instanceof Boolean )
        {
            rs.updateBoolean( index, ((Boolean)value).booleanValue() );
        }
        else
        {
            // Values come from readValue, whose only type not handled above is BigDecimal.
            rs.updateBigDecimal( index, (BigDecimal)value );
        }
    }

    /**
     * A message of the wire form: read from packets, or built and then written as packets.
     */
    static class Message
    {
        /**
         * A message is used one way. out is for building a reply; data and pos are for a message
         * that was read.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private byte[]                      data;

        private int                         pos;

        boolean                             login;

        /**
         * Reads the packets of one message.
         *
         * @param in the stream
         * @return the message, null at the end of the stream
         * @throws IOException on a read error or a broken packet
         */
        static Message read( InputStream in ) throws IOException
        {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            boolean login = false;
            while( true )
            {
                int lo = in.read();
                // End of stream counts as a clean end only before the first packet of a message;
                // inside a message it is an error.
                if( lo < 0 && payload.size() == 0 )
                {
                    return null;
                }
                int hi = in.read();
                if( lo < 0 || hi < 0 )
                {
                    throw new EOFException( "packet header cut off" );
                }
                int header = lo | (hi << 8);
                // The length includes the header. E.g. header 0xC006 marks a login packet with
                // more packets following and 4 payload bytes; a length of 0 or 1 is broken.
                int length = (header & MAX_PACKET_LENGTH) - 2;
                if( length < 0 )
                {
                    throw new IOException( "broken packet length " + (header & MAX_PACKET_LENGTH) );
                }
                login |= (header & LOGIN_FLAG) != 0;
                // readNBytes returns fewer bytes only when the stream ends.
                byte[] chunk = in.readNBytes( length );
                if( chunk.length < length )
                {
                    throw new EOFException( "packet cut off" );
                }
                payload.write( chunk );
                if( (header & MORE_FLAG) == 0 )
                {
                    break;
                }
            }
            Message msg = new Message();
            msg.data = payload.toByteArray();
            msg.login = login;
            return msg;
        }

        /**
         * Writes this message as packets.
         *
         * @param stream the stream
         * @throws IOException on a write error
         */
        void writeTo( OutputStream stream ) throws IOException
        {
            byte[] bytes = out.toByteArray();
            // E.g. 40000 bytes go out as 16381 and 16381 bytes, both with the more flag, then 7238
            // bytes.
            int maxPayload = MAX_PACKET_LENGTH - 2;
            int offset = 0;
            // A do-while, so an empty message still goes out as one packet that has only its
            // header.
            do
            {
                int length = Math.min( maxPayload, bytes.length - offset );
                int header = (length + 2) | (login ? LOGIN_FLAG : 0);
                if( offset + length < bytes.length )
                {
                    header |= MORE_FLAG;
                }
                stream.write( header & 0xFF );
                // The high byte carries the login and more flags; write keeps only the low 8 bits.
                stream.write( header >> 8 );
                stream.write( bytes, offset, length );
                offset += length;
            }
            while( offset < bytes.length );
        }

        private byte next() throws IOException
        {
            if( pos >= data.length )
            {
                // Reading past the end throws, which ends the session when it happens while a
                // request is parsed.
                throw new EOFException( "message too short" );
            }
            return data[pos++];
        }

        boolean hasMore()
        {
            return pos < data.length;
        }

        int readByte() throws IOException
        {
            return next() & 0xFF;
        }

        int readInt() throws IOException
        {
            // Java evaluates the operands left to right, so the bytes are taken in wire order.
            // E.g. 01 02 00 00 gives 513.
            return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
        }

        long readLong() throws IOException
        {
            // The mask keeps a negative low half from sign-extending into the high 32 bits.
            return (readInt() & 0xFFFFFFFFL) | ((long)readInt() << 32);
        }

        String readString() throws IOException
        {
            int length = readInt();
            if( length < 0 )
            {
                return null;
            }
            // A count larger than the remaining bytes allow (2 per char) is rejected before the
            // array is allocated. Dividing avoids overflowing length * 2.
            if( length > (data.length - pos) / 2 )
            {
                throw new EOFException( "string too long" );
            }
            char[] chars = new char[length];
            for( int i = 0; i < length; i++ )
            {
                // UTF-16 code units, low byte first; a surrogate pair travels as two chars.
                chars[i] = (char)(readByte() | (readByte() << 8));
            }
            return new String( chars );
        }

        Object readValue() throws IOException
        {
            int tag = readByte();
            switch( tag )
            {
                case 0:
                    return null;
                case 1:
                    return Integer.valueOf( readInt() );
                case 2:
                    return Long.valueOf( readLong() );
                case 3:
                    return Double.valueOf( Double.longBitsToDouble( readLong() ) );
                case 4:
                    return readString();
                case 5:
                    int length = readInt();
                    // A negative or oversized length is rejected before the array is allocated.
                    if( length < 0 || length > data.length - pos )
                    {
                        throw new EOFException( "bytes too long" );
                    }
                    byte[] bytes = new byte[length];
                    System.arraycopy( data, pos, bytes, 0, length );
                    pos += length;
                    return bytes;
                case 6:
                    return new Timestamp( readLong() );
                case 7:
                    return Boolean.valueOf( readByte() != 0 );
                case 8:
                    return new BigDecimal( readString() );
                default:
                    throw new IOException( "unknown value tag " + tag );
            }
        }

        void writeByte( int value )
        {
            // ByteArrayOutputStream keeps only the low 8 bits.
            out.write( value );
        }

        void writeInt( int value )
        {
            out.write( value );
            out.write( value >> 8 );
            out.write( value >> 16 );
            // Only the low 8 bits of each shift are written, so the arithmetic shift of a negative
            // value does no harm.
            out.write( value >> 24 );
        }

        void writeLong( long value )
        {
            writeInt( (int)value );
            writeInt( (int)(value >> 32) );
        }

        void writeString( String value )
        {
            if( value == null )
            {
                writeInt( -1 );
                return;
            }
            // The count is in chars (UTF-16 units), not in bytes.
            writeInt( value.length() );
            for( int i = 0; i < value.length(); i++ )
            {
                char c = value.charAt( i );
                out.write( c );
                out.write( c >> 8 );
            }
        }

        void writeValue( Object value ) throws SQLException
        {
            if( value == null )
            {
                writeByte( 0 );
            }
            else if( value instanceof Integer || value instanceof Short || value instanceof Byte )
            {
                writeByte( 1 );
                writeInt( ((Number)value).intValue() );
            }
            else if( value instanceof Long )
            {
                writeByte( 2 );
                writeLong( ((Long)value).longValue() );
            }
            else if( value instanceof Double || value instanceof Float )
            {
                writeByte( 3 );
                writeLong( Double.doubleToLongBits( ((Number)value).doubleValue() ) );
            }
            else if( value instanceof byte[] )
            {
                byte[] bytes = (byte[])value;
                writeByte( 5 );
                writeInt( bytes.length );
                out.write( bytes, 0, bytes.length );
            }
            else if( value instanceof Blob )
            {
                Blob blob = (Blob)value;
                // LOBs are sent whole, a Blob as bytes and a Clob as a string, so the client
                // cannot tell them from byte[] or String.
                writeValue( blob.getBytes( 1, (int)blob.length() ) );
            }
            else if( value instanceof Clob )
            {
                Clob clob = (Clob)value;
                writeValue( clob.getSubString( 1, (int)clob.length() ) );
            }
            else if( value instanceof java.time.LocalDateTime )
            {
                // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone to get
                // the millis.
                writeValue( Timestamp.valueOf( (java.time.LocalDateTime)value ) );
            }
            else if( value instanceof java.util.Date )
            {
                // This also covers java.sql.Date, Time and Timestamp; only milliseconds are sent,
                // so finer Timestamp nanos are dropped.
                writeByte( 6 );
                writeLong( ((java.util.Date)value).getTime() );
            }
            else if( value instanceof Boolean )
            {
                writeByte( 7 );
                writeByte( ((Boolean)value).booleanValue() ? 1 : 0 );
            }
            else if( value instanceof BigDecimal )
            {
                writeByte( 8 );
                // toString may use exponent form such as "1E+3", which new BigDecimal reads back
                // to the same value.
                writeString( value.toString() );
            }
            else
            {
                // Any other type is sent as its toString text with the string tag.
                writeByte( 4 );
                writeString( value.toString() );
            }
        }
    }
}
