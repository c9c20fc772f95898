// Stand-in for the platform's com.inet.notification.NotificationManager, written from its callers in this tree.
package com.inet.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;

/**
 * Keeps the registered notification generators and pushes a sent notification to the user's open web socket
 * connections.
 */
public class NotificationManager
{
    private static final NotificationManager                    INSTANCE   = new NotificationManager();

    private final Map<GUID, PermissionNotificationGenerator>    generators = new ConcurrentHashMap<>();

    /**
     * @return the instance
     */
    public static NotificationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers a generator, replacing one with the same id.
     * @param generator the generator
     */
    public void registerGenerator( PermissionNotificationGenerator generator )
    {
        generators.put( generator.getId(), generator );
    }

    /**
     * @param id the id of the generator to remove
     */
    public void unregisterGenerator( GUID id )
    {
        generators.remove( id );
    }

    /**
     * Pushes the notification to the user's open connections.
     * @param userId the user
     * @param notification the notification
     */
    public void sendNotification( GUID userId, Notification notification )
    {
        WebSocketEventHandler handler = WebSocketEventHandler.getInstance();
        for( String clientId : handler.getConnectionsForUser( userId ) ) {
            handler.sendEvent( clientId, () -> new WebSocketEventData( "notification", notification ) );
        }
    }
}
