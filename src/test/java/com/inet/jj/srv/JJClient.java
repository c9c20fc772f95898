package com.inet.jj.srv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of the JJ server's socket in the wire form described at {@link JJServer}, for the tests: it writes the
 * login and command messages and reads the replies, over a socket or as bytes for the HTTP tunnel.
 */
public class JJClient implements AutoCloseable
{
    /**
     * A parameter given by name.
     * @param name the name
     * @param value the value
     */
    public static record Named(String name, Object value) {
    }

    /**
     * The result of a query.
     * @param labels the column labels
     * @param types the JDBC types of the columns
     * @param rows the rows
     */
    public static record Rows(List<String> labels, List<Integer> types, List<Object[]> rows) {
        /**
         * @param label a column label
         * @return the values of the column, one per row
         */
        public List<Object> column( String label )
        {
            // An unknown label throws instead of returning a column of nulls.
            int index = labels.indexOf( label );
            if( index < 0 ) {
                throw new IllegalArgumentException( "no column " + label + " in " + labels );
            }
            List<Object> values = new ArrayList<>();
            for( Object[] row : rows ) {
                values.add( row[index] );
            }
            return values;
        }
    }

    private final Socket socket;

    /** The result of the last query, for the columns of the rows fetched later. */
    private Rows         last;

    /**
     * Connects to the server on 127.0.0.1.
     * @param port the port of the JJ server
     * @throws IOException if the connection fails
     */
    public JJClient( int port ) throws IOException
    {
        socket = new Socket( "127.0.0.1", port );
    }

    /**
     * Waits until the JJ server listens: the running server starts it after its vetoes, when /rpc answers already.
     * @param port the port of the JJ server
     * @throws InterruptedException if interrupted
     */
    public static void awaitListening( int port ) throws InterruptedException
    {
        // The loop tries 600 times with 200 ms pauses, about two minutes. Each probe socket is
        // closed right away.
        for( int i = 0; i < 600; i++ ) {
            try( Socket socket = new Socket( "127.0.0.1", port ) ) {
                return;
            } catch( IOException e ) {
                Thread.sleep( 200 );
            }
        }
        throw new IllegalStateException( "The JJ server does not listen on " + port );
    }

    /**
     * Logs in to a data source, with the host name packet that the HTTP tunnel adds for its clients.
     * @param dataSource the data source, e.g. HDS
     * @param host the client's host name
     * @throws IOException on a connection error
     * @throws SQLException if the server refuses the login
     */
    public void login( String dataSource, String host ) throws IOException, SQLException
    {
        OutputStream out = socket.getOutputStream();
        // The login message and the host packet leave in one flush. One status reply is then read
        // for both.
        out.write( login( dataSource ) );
        JJServer.Message hostPacket = new JJServer.Message();
        hostPacket.writeString( host );
        hostPacket.writeTo( out );
        out.flush();
        readStatus( socket.getInputStream() );
    }

    /**
     * Runs a query command.
     * @param command the command name
     * @param params the parameters: a {@link Named} by its name, any other value by its position among these
     * @return the rows
     * @throws IOException on a connection error
     * @throws SQLException if the command fails on the server
     */
    public Rows query( String command, Object... params ) throws IOException, SQLException
    {
        // Integer.MAX_VALUE as the first count asks for all rows in the first reply.
        return query( Integer.MAX_VALUE, command, params );
    }

    /**
     * Runs a query command; its result set stays open on the server.
     * @param first the number of rows to get now
     * @param command the command name
     * @param params the parameters as for {@link #query(String, Object...)}
     * @return the columns and the first rows
     * @throws IOException on a connection error
     * @throws SQLException if the command fails on the server
     */
    public Rows query( int first, String command, Object... params ) throws IOException, SQLException
    {
        // last is set only after the reply is read, so a failed query leaves the previous columns
        // in place.
        send( command( 'Q', first, null, command, params ) );
        return last = readRows( socket.getInputStream() );
    }

    /**
     * Runs a query command whose result set has the given type and concurrency; it stays open on the server.
     * @param first the number of rows to get now
     * @param rsType the result set type, a {@link java.sql.ResultSet} constant
     * @param rsConcur the result set concurrency, a {@link java.sql.ResultSet} constant
     * @param command the command name
     * @param params the parameters as for {@link #query(String, Object...)}
     * @return the columns and the first rows
     * @throws IOException on a connection error
     * @throws SQLException if the command fails on the server
     */
    public Rows query( int first, int rsType, int rsConcur, String command, Object... params ) throws IOException, SQLException
    {
        send( command( 'Q', first, new int[] { rsType, rsConcur }, command, params ) );
        return last = readRows( socket.getInputStream() );
    }

    /**
     * Fetches the next rows of the open result set.
     * @param count the number of rows
     * @return the rows, with the columns of the last query
     * @throws IOException on a connection error
     * @throws SQLException if the server refuses
     */
    public Rows fetch( int count ) throws IOException, SQLException
    {
        // fetch needs an earlier query: last supplies the labels and types, since a fetch reply
        // carries only rows.
        JJServer.Message message = new JJServer.Message();
        message.writeByte( 'F' );
        message.writeInt( count );
        send( bytes( message ) );
        return new Rows( last.labels(), last.types(), readRowList( readReply( socket.getInputStream() ), last.labels().size() ) );
    }

    /**
     * Sets a value of the current or insert row of the open result set (updateXxx).
     * @param column the column label (String) or its index
     * @param value the value
     * @throws IOException on a connection error
     * @throws SQLException if the server refuses
     */
    public void set( Object column, Object value ) throws IOException, SQLException
    {
        JJServer.Message message = new JJServer.Message();
        message.writeByte( 'V' );
        // A label is sent as the index 0 followed by the name. Any other column must be an Integer
        // index.
        if( column instanceof String ) {
            message.writeInt( 0 );
            message.writeString( (String)column );
        } else {
            message.writeInt( ((Integer)column).intValue() );
        }
        message.writeValue( value );
        send( bytes( message ) );
        readStatus( socket.getInputStream() );
    }

    /**
     * Sends a request without data on the open result set.
     * @param kind M (moveToInsertRow), I (insertRow), R (updateRow), D (deleteRow) or C (close)
     * @throws IOException on a connection error
     * @throws SQLException if the server refuses
     */
    public void call( char kind ) throws IOException, SQLException
    {
        JJServer.Message message = new JJServer.Message();
        message.writeByte( kind );
        send( bytes( message ) );
        readStatus( socket.getInputStream() );
    }

    /**
     * Runs an update command.
     * @param command the command name
     * @param params the parameters as for {@link #query(String, Object...)}
     * @return the update count
     * @throws IOException on a connection error
     * @throws SQLException if the command fails on the server
     */
    public int update( String command, Object... params ) throws IOException, SQLException
    {
        send( command( 'U', command, params ) );
        return readUpdateCount( socket.getInputStream() );
    }

    /**
     * Runs a command with execute.
     * @param command the command name
     * @param params the parameters as for {@link #query(String, Object...)}
     * @return what execute returned
     * @throws IOException on a connection error
     * @throws SQLException if the command fails on the server
     */
    public boolean execute( String command, Object... params ) throws IOException, SQLException
    {
        send( command( 'E', command, params ) );
        // The byte after the status is 1 when execute returned true. Any other value means false.
        return readReply( socket.getInputStream() ).readByte() == 1;
    }

    private void send( byte[] message ) throws IOException
    {
        socket.getOutputStream().write( message );
        socket.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }

    /**
     * @param dataSource the data source
     * @return the login message (without the host name packet)
     */
    public static byte[] login( String dataSource ) throws IOException
    {
        JJServer.Message message = new JJServer.Message();
        message.login = true;
        message.writeString( dataSource );
        return bytes( message );
    }

    /**
     * @param kind Q, U or E
     * @param command the command name
     * @param params the parameters as for {@link #query(String, Object...)}
     * @return the command message, all rows
     * @throws IOException never, the message is written to memory
     * @throws SQLException if a value can not be read
     */
    public static byte[] command( char kind, String command, Object... params ) throws IOException, SQLException
    {
        return command( kind, Integer.MAX_VALUE, null, command, params );
    }

    /**
     * The layout is: kind, command name, an int 0, the parameter count, then each parameter. A
     * named one is 0, its name and its value; any other is its position and its value. Positions
     * count only the unnamed ones, so (Named a, x, y) gives 0 "a", 1 and 2.
     */
    private static byte[] command( char kind, int first, int[] rs, String command, Object... params ) throws IOException, SQLException
    {
        JJServer.Message message = new JJServer.Message();
        message.writeByte( kind );
        message.writeString( command );
        message.writeInt( 0 );
        message.writeInt( params.length );
        int index = 0;
        for( Object param : params ) {
            if( param instanceof Named ) {
                message.writeInt( 0 );
                message.writeString( ((Named)param).name() );
                message.writeValue( ((Named)param).value() );
            } else {
                message.writeInt( ++index );
                message.writeValue( param );
            }
        }
        // Only Q carries the count of first rows. U and E end after the parameters.
        if( kind == 'Q' ) {
            message.writeInt( first );
        }
        // rs is null for plain commands, so nothing more is written. Otherwise it holds the type
        // and then the concurrency.
        for( int i = 0; rs != null && i < rs.length; i++ ) {
            message.writeInt( rs[i] );
        }
        return bytes( message );
    }

    private static byte[] bytes( JJServer.Message message ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo( out );
        return out.toByteArray();
    }

    /**
     * Reads a reply without data (the login's).
     * @param in the stream
     * @throws IOException on a read error
     * @throws SQLException if the reply is an error
     */
    public static void readStatus( InputStream in ) throws IOException, SQLException
    {
        readReply( in );
    }

    /**
     * Reads the reply of a query.
     * @param in the stream
     * @return the rows
     * @throws IOException on a read error
     * @throws SQLException if the reply is an error
     */
    public static Rows readRows( InputStream in ) throws IOException, SQLException
    {
        JJServer.Message reply = readReply( in );
        List<String> labels = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        // The reply starts with the column count, then a label and a JDBC type for each column.
        for( int i = reply.readInt(); i > 0; i-- ) {
            labels.add( reply.readString() );
            types.add( Integer.valueOf( reply.readInt() ) );
        }
        return new Rows( labels, types, readRowList( reply, labels.size() ) );
    }

    private static List<Object[]> readRowList( JJServer.Message reply, int columns ) throws IOException
    {
        List<Object[]> rows = new ArrayList<>();
        // Each row is preceded by the byte 1, and any other byte ends the list. An empty result is
        // only that end byte.
        while( reply.readByte() == 1 ) {
            Object[] row = new Object[columns];
            for( int i = 0; i < row.length; i++ ) {
                row[i] = reply.readValue();
            }
            rows.add( row );
        }
        return rows;
    }

    /**
     * Reads the reply of an update.
     * @param in the stream
     * @return the update count
     * @throws IOException on a read error
     * @throws SQLException if the reply is an error
     */
    public static int readUpdateCount( InputStream in ) throws IOException, SQLException
    {
        return readReply( in ).readInt();
    }

    /**
     * Reads a reply and its status.
     * @param in the stream
     * @return the reply, behind its status byte
     * @throws IOException on a read error
     * @throws SQLException if the reply is an error
     */
    private static JJServer.Message readReply( InputStream in ) throws IOException, SQLException
    {
        // read returns null at the end of the stream, which is reported as an EOFException.
        JJServer.Message reply = JJServer.Message.read( in );
        if( reply == null ) {
            throw new EOFException( "no reply" );
        }
        // Status 0 is success. Any other status is followed by the message and, except for the
        // login, an SQL state.
        if( reply.readByte() != 0 ) {
            String message = reply.readString();
            String state = null;
            try {
                state = reply.readString();
            } catch( EOFException e ) {
                // the login's error has no SQL state
            }
            throw new SQLException( message, state );
        }
        return reply;
    }
}
