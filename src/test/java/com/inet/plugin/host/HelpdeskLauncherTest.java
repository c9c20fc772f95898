package com.inet.plugin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the server through the launcher on a fresh MariaDB database and asks /rpc/StartInfo with and without a login.
 */
class HelpdeskLauncherTest
{
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void startInfoWithAndWithoutLogin() throws Exception
    {
        TestServer server = TestServer.get();
        String body = server.rpc( "StartInfo", "" );
        assertTrue( body.startsWith( "{" ), body );

        assertEquals( 401, server.post( "/rpc/StartInfo", "", null ).code() );
        assertEquals( 401, server.post( "/rpc/StartInfo", "", TestServer.basic( "Master", "wrong" ) ).code() );
    }
}
