// Stand-in for the platform's com.inet.http.websocket.WebSocketEventHandler, written from its callers in this tree.
package com.inet.http.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.inet.id.GUID;

/**
 * Delivers events to the clients' open web socket connections. This host serves no web socket endpoint, so no client
 * has an open connection and every event is dropped.
 */
public class WebSocketEventHandler
{
    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    /**
     * @return the instance
     */
    public static WebSocketEventHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param userId a user
     * @return the ids of the open connections of the user: none
     */
    public List<String> getConnectionsForUser( GUID userId )
    {
        return new ArrayList<>();
    }

    /**
     * Sends an event to a client connection; dropped since the connection is not open. The event is only created if it
     * is sent.
     * @param clientId the id of the client connection
     * @param event supplies the event
     */
    public void sendEvent( String clientId, Supplier<WebSocketEventData> event )
    {
        // no open connection: dropped
    }
}
