// Stand-in for the platform's com.inet.notification.NotificationManager, written from its callers in this tree.
package com.inet.notification;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;

/**
 * Pushes a sent notification to the user's open web socket connections. The generators are not kept: this host has no
 * notification list that would ask them.
 */
public class NotificationManager
{
    private static final NotificationManager INSTANCE = new NotificationManager();

    /**
     * @return the instance
     */
    public static NotificationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param generator the generator, not kept
     */
    public void registerGenerator( PermissionNotificationGenerator generator )
    {
        // no notification list asks the generators
    }

    /**
     * @param id the id of the generator, not kept
     */
    public void unregisterGenerator( GUID id )
    {
        // no notification list asks the generators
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
