package com.inet.jj.srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A client logs in over the socket, runs a named command with parameters and gets its rows, in the wire
 * form described at {@link JJServer}.
 */
public class JJServerTest
{
    private JJServer server;

    private int      port;

    /** A JDBC driver for "jdbc:jjtest:" whose connections do nothing; the test command needs none. */
    private static final Driver DRIVER = new Driver()
    {
        @Override
        public Connection connect( String url, Properties info )
        {
            if( !acceptsURL( url ) )
            {
                return null;
            }
            return (Connection)Proxy.newProxyInstance( Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, ( proxy, method, args ) -> {
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            } );
        }

        @Override
        public boolean acceptsURL( String url )
        {
            return url != null && url.startsWith( "jdbc:jjtest:" );
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
        {
            return new DriverPropertyInfo[0];
        }

        @Override
        public int getMajorVersion()
        {
            return 1;
        }

        @Override
        public int getMinorVersion()
        {
            return 0;
        }

        @Override
        public boolean jdbcCompliant()
        {
            return false;
        }

        @Override
        public Logger getParentLogger()
        {
            return Logger.getGlobal();
        }
    };

    /** Gives one row per repetition with the named parameter "Text" and the indexed parameter 1. */
    private static class RepeatCommand extends JavaCommand
    {
        private String text;

        private int    times;

        @Override
        public void setObject( String parameterName, Object x ) throws SQLException
        {
            if( !"Text".equals( parameterName ) )
            {
                throw new SQLException( "Parameter " + parameterName + " not accepted!" );
            }
            text = (String)x;
        }

        @Override
        public void setInt( int parameterIndex, int x )
        {
            times = x;
        }

        @Override
        public ResultSet executeQuery()
        {
            List<Object[]> rows = new ArrayList<>();
            for( int i = 1; i <= times; i++ )
            {
                rows.add( new Object[] { Integer.valueOf( i ), text } );
            }
            return rows( rows );
        }

        @Override
        public int executeUpdate()
        {
            return times;
        }
    }

    private static ResultSet rows( List<Object[]> rows )
    {
        ResultSetMetaData meta = (ResultSetMetaData)Proxy.newProxyInstance( ResultSetMetaData.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class }, ( proxy, method, args ) -> {
            switch( method.getName() )
            {
                case "getColumnCount":
                    return Integer.valueOf( 2 );
                case "getColumnLabel":
                    return ((Integer)args[0]).intValue() == 1 ? "Nr" : "Text";
                case "getColumnType":
                    return Integer.valueOf( ((Integer)args[0]).intValue() == 1 ? Types.INTEGER : Types.VARCHAR );
                default:
                    return null;
            }
        } );
        int[] row = { -1 };
        return (ResultSet)Proxy.newProxyInstance( ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, ( proxy, method, args ) -> {
            switch( method.getName() )
            {
                case "next":
                    return Boolean.valueOf( ++row[0] < rows.size() );
                case "getObject":
                    return rows.get( row[0] )[((Integer)args[0]).intValue() - 1];
                case "getMetaData":
                    return meta;
                default:
                    return null;
            }
        } );
    }

    @BeforeEach
    public void startServer() throws Exception
    {
        DriverManager.registerDriver( DRIVER );
        try( ServerSocket free = new ServerSocket( 0 ) )
        {
            port = free.getLocalPort();
        }
        server = new JJServer( port, null );
        server.setEnableQueryStatistics( true );
        server.setOnlyCommandMode( true );
        server.addUDS( "HDS", null, "jdbc:jjtest:hds", "user", "pwd" );
        server.addCommand( "Repeat", new JavaCommandFactory()
        {
            @Override
            public JavaCommand prepareCommand( Connection con )
            {
                return new RepeatCommand();
            }
        } );
        server.start();
    }

    @AfterEach
    public void stopServer() throws SQLException
    {
        server.stop();
        DriverManager.deregisterDriver( DRIVER );
    }

    @Test
    public void clientRunsNamedCommand() throws Exception
    {
        try( Socket socket = new Socket( "127.0.0.1", port ) )
        {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            ByteArrayOutputStream login = new ByteArrayOutputStream();
            writeString( login, "HDS" );
            writePacket( out, login.toByteArray(), 0x4000 );
            ByteArrayOutputStream host = new ByteArrayOutputStream();
            writeString( host, "testhost" );
            writePacket( out, host.toByteArray(), 0 );
            assertEquals( 0, readMessage( in )[0] );
            assertEquals( List.of( "testhost" ), server.getConnectedHostNames( "HDS" ) );

            ByteArrayOutputStream query = new ByteArrayOutputStream();
            query.write( 'Q' );
            writeString( query, "Repeat" );
            writeInt( query, 0 ); // all rows
            writeInt( query, 2 ); // two parameters
            writeInt( query, 0 );
            writeString( query, "Text" );
            query.write( 4 );
            writeString( query, "hello" );
            writeInt( query, 1 );
            query.write( 1 );
            writeInt( query, 2 );
            writePacket( out, query.toByteArray(), 0 );

            byte[] reply = readMessage( in );
            int[] pos = { 0 };
            assertEquals( 0, reply[pos[0]++] );
            assertEquals( 2, readInt( reply, pos ) );
            assertEquals( "Nr", readString( reply, pos ) );
            assertEquals( Types.INTEGER, readInt( reply, pos ) );
            assertEquals( "Text", readString( reply, pos ) );
            assertEquals( Types.VARCHAR, readInt( reply, pos ) );
            for( int nr = 1; nr <= 2; nr++ )
            {
                assertEquals( 1, reply[pos[0]++] );
                assertEquals( 1, reply[pos[0]++] );
                assertEquals( nr, readInt( reply, pos ) );
                assertEquals( 4, reply[pos[0]++] );
                assertEquals( "hello", readString( reply, pos ) );
            }
            assertEquals( 0, reply[pos[0]++] );
            assertEquals( reply.length, pos[0] );

            ByteArrayOutputStream unknown = new ByteArrayOutputStream();
            unknown.write( 'U' );
            writeString( unknown, "NoSuchCommand" );
            writeInt( unknown, 0 );
            writeInt( unknown, 0 );
            writePacket( out, unknown.toByteArray(), 0 );
            assertEquals( 1, readMessage( in )[0] );
        }
        assertEquals( 1, server.getQueryStatistics().get( "Repeat" ).getCount() );
        assertFalse( server.getQueryStatistics().containsKey( "NoSuchCommand" ) );
    }

    private static void writePacket( OutputStream out, byte[] payload, int flags ) throws IOException
    {
        int header = (payload.length + 2) | flags;
        out.write( header & 0xFF );
        out.write( header >> 8 );
        out.write( payload );
        out.flush();
    }

    private static byte[] readMessage( InputStream in ) throws IOException
    {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int header;
        do
        {
            header = in.read() | (in.read() << 8);
            message.write( in.readNBytes( (header & 0x3FFF) - 2 ) );
        }
        while( (header & 0x8000) != 0 );
        return message.toByteArray();
    }

    private static void writeInt( ByteArrayOutputStream out, int value )
    {
        for( int i = 0; i < 4; i++ )
        {
            out.write( value >> (8 * i) );
        }
    }

    private static void writeString( ByteArrayOutputStream out, String value )
    {
        writeInt( out, value.length() );
        for( char c : value.toCharArray() )
        {
            out.write( c );
            out.write( c >> 8 );
        }
    }

    private static int readInt( byte[] data, int[] pos )
    {
        int value = 0;
        for( int i = 0; i < 4; i++ )
        {
            value |= (data[pos[0]++] & 0xFF) << (8 * i);
        }
        return value;
    }

    private static String readString( byte[] data, int[] pos )
    {
        int length = readInt( data, pos );
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < length; i++ )
        {
            text.append( (char)((data[pos[0]++] & 0xFF) | ((data[pos[0]++] & 0xFF) << 8)) );
        }
        return text.toString();
    }
}
