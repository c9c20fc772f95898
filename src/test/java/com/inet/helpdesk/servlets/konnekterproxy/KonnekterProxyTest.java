/*
 * Sends JJ wire-form messages through the /konnekter HTTP tunnel: first a login, then a named
 * query, each as its own POST. The replies are read with JJClient's parsers. The socket server
 * must be listening before the first POST, since the tunnel leads to it.
 */
package com.inet.helpdesk.servlets.konnekterproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.jj.srv.JJClient;
import com.inet.plugin.host.TestServer;

import srv.KonnektorPort;

/**
 * The HTTP tunnel to the JJ server: each POST to /konnekter carries one message of the socket's wire form and answers
 * the server's reply.
 */
public class KonnekterProxyTest
{
    /**
     * Posts one message and returns the reply fully read into memory, so the connection's stream
     * is closed before the caller parses it. Any status other than 200 fails the test.
     */
    private static InputStream post( TestServer server, byte[] message ) throws Exception
    {
        HttpURLConnection con = (HttpURLConnection)new URL( "http://127.0.0.1:" + server.port() + "/konnekter" ).openConnection();
        con.setRequestMethod( "POST" );
        con.setDoOutput( true );
        try( OutputStream out = con.getOutputStream() ) {
            out.write( message );
        }
        assertEquals( 200, con.getResponseCode() );
        try( InputStream in = con.getInputStream() ) {
            return new ByteArrayInputStream( in.readAllBytes() );
        }
    }

    @Test
    public void loginAndNamedQueryThroughTheTunnel() throws Exception
    {
        TestServer server = TestServer.get();
        JJClient.awaitListening( KonnektorPort.get() );
        // readStatus reads the login reply before the query is sent.
        JJClient.readStatus( post( server, JJClient.login( "HDS" ) ) );
        JJClient.Rows rows = JJClient.readRows( post( server, JJClient.command( 'Q', "OptionenUtil" ) ) );
        // The named query OptionenUtil must answer exactly one row, whose Release column holds
        // 252.
        assertEquals( List.of( 252 ), rows.column( "Release" ) );
    }
}
