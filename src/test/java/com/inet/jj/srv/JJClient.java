package com.inet.jj.srv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.SQLException;
import java.sql.Timestamp;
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
        out.write( login( dataSource ) );
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeString( payload, host );
        out.write( packets( payload.toByteArray(), 0 ) );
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
        send( command( 'Q', command, params ) );
        return readRows( socket.getInputStream() );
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
    public static byte[] login( String dataSource )
    {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeString( payload, dataSource );
        return packets( payload.toByteArray(), 0x4000 );
    }

    /**
     * @param kind Q, U or E
     * @param command the command name
     * @param params the parameters as for {@link #query(String, Object...)}
     * @return the command message, all rows
     */
    public static byte[] command( char kind, String command, Object... params )
    {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write( kind );
        writeString( payload, command );
        writeInt( payload, 0 );
        writeInt( payload, params.length );
        int index = 0;
        for( Object param : params ) {
            if( param instanceof Named ) {
                writeInt( payload, 0 );
                writeString( payload, ((Named)param).name() );
                writeValue( payload, ((Named)param).value() );
            } else {
                writeInt( payload, ++index );
                writeValue( payload, param );
            }
        }
        return packets( payload.toByteArray(), 0 );
    }

    /**
     * Reads a reply without data (the login's).
     * @param in the stream
     * @throws IOException on a read error
     * @throws SQLException if the reply is an error
     */
    public static void readStatus( InputStream in ) throws IOException, SQLException
    {
        new Reply( readMessage( in ) ).status();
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
        Reply reply = new Reply( readMessage( in ) );
        reply.status();
        List<String> labels = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for( int i = reply.readInt(); i > 0; i-- ) {
            labels.add( reply.readString() );
            types.add( Integer.valueOf( reply.readInt() ) );
        }
        List<Object[]> rows = new ArrayList<>();
        while( reply.readByte() == 1 ) {
            Object[] row = new Object[labels.size()];
            for( int i = 0; i < row.length; i++ ) {
                row[i] = reply.readValue();
            }
            rows.add( row );
        }
        return new Rows( labels, types, rows );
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
        Reply reply = new Reply( readMessage( in ) );
        reply.status();
        return reply.readInt();
    }

    private static byte[] packets( byte[] payload, int flags )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        do {
            int length = Math.min( 0x3FFF - 2, payload.length - offset );
            int header = (length + 2) | flags | (offset + length < payload.length ? 0x8000 : 0);
            out.write( header );
            out.write( header >> 8 );
            out.write( payload, offset, length );
            offset += length;
        } while( offset < payload.length );
        return out.toByteArray();
    }

    private static byte[] readMessage( InputStream in ) throws IOException
    {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int header;
        do {
            int lo = in.read();
            int hi = in.read();
            if( lo < 0 || hi < 0 ) {
                throw new EOFException( "no reply" );
            }
            header = lo | (hi << 8);
            message.write( in.readNBytes( (header & 0x3FFF) - 2 ) );
        } while( (header & 0x8000) != 0 );
        return message.toByteArray();
    }

    private static void writeInt( ByteArrayOutputStream out, int value )
    {
        for( int i = 0; i < 4; i++ ) {
            out.write( value >> (8 * i) );
        }
    }

    private static void writeLong( ByteArrayOutputStream out, long value )
    {
        writeInt( out, (int)value );
        writeInt( out, (int)(value >> 32) );
    }

    private static void writeString( ByteArrayOutputStream out, String value )
    {
        if( value == null ) {
            writeInt( out, -1 );
            return;
        }
        writeInt( out, value.length() );
        for( char c : value.toCharArray() ) {
            out.write( c );
            out.write( c >> 8 );
        }
    }

    private static void writeValue( ByteArrayOutputStream out, Object value )
    {
        if( value == null ) {
            out.write( 0 );
        } else if( value instanceof Integer ) {
            out.write( 1 );
            writeInt( out, ((Integer)value).intValue() );
        } else if( value instanceof Long ) {
            out.write( 2 );
            writeLong( out, ((Long)value).longValue() );
        } else if( value instanceof Double ) {
            out.write( 3 );
            writeLong( out, Double.doubleToLongBits( ((Double)value).doubleValue() ) );
        } else if( value instanceof byte[] ) {
            out.write( 5 );
            writeInt( out, ((byte[])value).length );
            out.writeBytes( (byte[])value );
        } else if( value instanceof Timestamp ) {
            out.write( 6 );
            writeLong( out, ((Timestamp)value).getTime() );
        } else if( value instanceof Boolean ) {
            out.write( 7 );
            out.write( ((Boolean)value).booleanValue() ? 1 : 0 );
        } else if( value instanceof BigDecimal ) {
            out.write( 8 );
            writeString( out, value.toString() );
        } else {
            out.write( 4 );
            writeString( out, value.toString() );
        }
    }

    /**
     * A reply message being read.
     */
    private static class Reply
    {
        private final byte[] data;

        private int          pos;

        Reply( byte[] data )
        {
            this.data = data;
        }

        void status() throws SQLException
        {
            if( readByte() != 0 ) {
                String message = readString();
                throw new SQLException( message, pos < data.length ? readString() : null );
            }
        }

        int readByte()
        {
            return data[pos++] & 0xFF;
        }

        int readInt()
        {
            return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
        }

        long readLong()
        {
            return (readInt() & 0xFFFFFFFFL) | ((long)readInt() << 32);
        }

        String readString()
        {
            int length = readInt();
            if( length < 0 ) {
                return null;
            }
            char[] chars = new char[length];
            for( int i = 0; i < length; i++ ) {
                chars[i] = (char)(readByte() | (readByte() << 8));
            }
            return new String( chars );
        }

        Object readValue()
        {
            int tag = readByte();
            switch( tag ) {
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
                    byte[] bytes = new byte[readInt()];
                    System.arraycopy( data, pos, bytes, 0, bytes.length );
                    pos += bytes.length;
                    return bytes;
                case 6:
                    return new Timestamp( readLong() );
                case 7:
                    return Boolean.valueOf( readByte() != 0 );
                case 8:
                    return new BigDecimal( readString() );
                default:
                    throw new IllegalStateException( "unknown value tag " + tag );
            }
        }
    }
}
