/*
 * Registers two CopyDeleteDevices extensions on the server's plug-in manager; the first throws an
 * IOException from both of its methods. It then calls the afterDeleteDevice and afterCopyDevice
 * RPC methods. Both calls must still answer null, and the recorded events must show each extension
 * called once per event.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.helpdesk.shared.communication.CopyDeleteDevices;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.host.TestServer;

/**
 * CopyDeleteDevices through /rpc: the events reach the extensions, also when one of them fails.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class CopyDeleteDeviceHandlerTest
{
    @Test
    void eventsReachExtensions() throws Exception
    {
        TestServer server = TestServer.get();
        List<String> events = new ArrayList<>();
        for( int i = 0; i < 2; i++ ) {
            // Only the extension registered in the first pass throws.
            boolean failing = i == 0;
            ServerPluginManager.getInstance().register( CopyDeleteDevices.class, new CopyDeleteDevices() {
                @Override
                public void afterDeleteDevice( List<Integer> deletedIDs ) throws java.io.IOException
                {
                    events.add( "deleted " + deletedIDs );
                    if( failing ) {
                        throw new java.io.IOException( "extension fails" );
                    }
                }

                @Override
                public void afterCopyDevice( int originID, int targetID ) throws java.io.IOException
                {
                    events.add( "copied " + originID + " to " + targetID );
                    if( failing ) {
                        throw new java.io.IOException( "extension fails" );
                    }
                }
            } );
        }
        String rpc = "com.inet.helpdesk.shared.communication.CopyDeleteDevices/";
        // [[3,5]] is a single argument, the list of deleted ids; [3,8] are the origin and target
        // ids.
        assertEquals( "null", server.rpc( rpc + "afterDeleteDevice", "[[3,5]]" ) );
        assertEquals( "null", server.rpc( rpc + "afterCopyDevice", "[3,8]" ) );
        // Two entries per event: the first extension's exception does not keep the second from
        // being called.
        assertEquals( List.of( "deleted [3, 5]", "deleted [3, 5]", "copied 3 to 8", "copied 3 to 8" ), events );
    }
}
