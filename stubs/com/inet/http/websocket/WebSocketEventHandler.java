// Stand-in for the platform's com.inet.http.websocket.WebSocketEventHandler, written from its callers in this tree.
package com.inet.http.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.inet.id.GUID;
import com.inet.lib.json.Json;

/**
 * Keeps the open web socket connections per user and delivers events to them as JSON. Events for a client that has no
 * open connection are dropped.
 */
public class WebSocketEventHandler
{
    private static final WebSocketEventHandler   INSTANCE    = new WebSocketEventHandler();

    private final Map<String, Connection>        connections = new ConcurrentHashMap<>();

    private final Json                           json        = new Json();

    private static class Connection
    {
        private final GUID             userId;

        private final Consumer<String> sender;

        private Connection( GUID userId, Consumer<String> sender )
        {
            this.userId = userId;
            this.sender = sender;
        }
    }

    /**
     * @return the instance
     */
    public static WebSocketEventHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds an open connection (done by the host's web socket endpoint).
     * @param clientId the id of the client connection
     * @param userId the user of the connection
     * @param sender sends a text message over the connection
     */
    public void addConnection( String clientId, GUID userId, Consumer<String> sender )
    {
        connections.put( clientId, new Connection( userId, sender ) );
    }

    /**
     * Removes a closed connection (done by the host's web socket endpoint).
     * @param clientId the id of the client connection
     */
    public void removeConnection( String clientId )
    {
        connections.remove( clientId );
    }

    /**
     * @param userId a user
     * @return the ids of the open connections of the user
     */
    public List<String> getConnectionsForUser( GUID userId )
    {
        List<String> result = new ArrayList<>();
        connections.forEach( ( id, con ) -> {
            if( con.userId != null && con.userId.equals( userId ) ) {
                result.add( id );
            }
        } );
        return result;
    }

    /**
     * Sends an event to a client connection; dropped if the connection is not open. The event is only created if it is
     * sent.
     * @param clientId the id of the client connection
     * @param event supplies the event
     */
    public void sendEvent( String clientId, Supplier<WebSocketEventData> event )
    {
        Connection con = clientId == null ? null : connections.get( clientId );
        if( con == null ) {
            return;
        }
        try {
            con.sender.accept( json.toJson( event.get() ) );
        } catch( RuntimeException e ) {
            // a broken connection: forget it
            connections.remove( clientId );
        }
    }
}
