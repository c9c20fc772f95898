package com.inet.jj.srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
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
 * form described at {@link JJServer} (through {@link JJClient}).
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
        try( JJClient client = new JJClient( port ) )
        {
            client.login( "HDS", "testhost" );
            assertEquals( List.of( "testhost" ), server.getConnectedHostNames( "HDS" ) );

            JJClient.Rows rows = client.query( "Repeat", new JJClient.Named( "Text", "hello" ), Integer.valueOf( 2 ) );
            assertEquals( List.of( "Nr", "Text" ), rows.labels() );
            assertEquals( List.of( Types.INTEGER, Types.VARCHAR ), rows.types() );
            assertEquals( List.of( 1, 2 ), rows.column( "Nr" ) );
            assertEquals( List.of( "hello", "hello" ), rows.column( "Text" ) );

            assertThrows( SQLException.class, () -> client.update( "NoSuchCommand" ) );
        }
        assertEquals( 1, server.getQueryStatistics().get( "Repeat" ).getCount() );
        assertFalse( server.getQueryStatistics().containsKey( "NoSuchCommand" ) );
    }
}
