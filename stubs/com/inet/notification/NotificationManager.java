// Stand-in for the platform's com.inet.notification.NotificationManager, written from its callers in this tree.
package com.inet.notification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Keeps the registered notification generators and the notifications per user. A sent notification is also pushed to
 * the user's open web socket connections.
 */
public class NotificationManager
{
    private static final NotificationManager                    INSTANCE   = new NotificationManager();

    private final Map<GUID, PermissionNotificationGenerator>    generators = new ConcurrentHashMap<>();

    private final Map<GUID, List<Notification>>                 sent       = new ConcurrentHashMap<>();

    private final Map<GUID, Set<String>>                        generated  = new ConcurrentHashMap<>();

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
     * Keeps the notification for the user and pushes it to the user's open connections.
     * @param userId the user
     * @param notification the notification
     */
    public void sendNotification( GUID userId, Notification notification )
    {
        List<Notification> list = sent.computeIfAbsent( userId, k -> new ArrayList<>() );
        synchronized( list ) {
            list.add( notification );
        }
        WebSocketEventHandler handler = WebSocketEventHandler.getInstance();
        for( String clientId : handler.getConnectionsForUser( userId ) ) {
            handler.sendEvent( clientId, () -> new WebSocketEventData( "notification", notification ) );
        }
    }

    /**
     * Returns the notifications of a user (for the host): first lets every generator that the user may see create its
     * notification of the current period, then returns all notifications of the user.
     * @param userId the user
     * @return the notifications, oldest first
     */
    public List<Notification> getNotifications( GUID userId )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( userId );
        if( account != null ) {
            Set<String> done = generated.computeIfAbsent( userId, k -> new HashSet<>() );
            for( PermissionNotificationGenerator generator : generators.values() ) {
                if( !SystemPermissionChecker.hasAnyPermission( account, generator.getPermissions() ) ) {
                    continue;
                }
                String key = generator.getId() + "/" + generator.getPeriodKey();
                boolean isNew;
                synchronized( done ) {
                    isNew = done.add( key );
                }
                if( isNew ) {
                    Notification notification = generator.createNotification();
                    if( notification != null ) {
                        if( generator.getGroupingKey() != null ) {
                            notification.setGroupingKey( generator.getGroupingKey() );
                        }
                        sendNotification( userId, notification );
                    }
                }
            }
        }
        List<Notification> list = sent.get( userId );
        if( list == null ) {
            return new ArrayList<>();
        }
        synchronized( list ) {
            return new ArrayList<>( list );
        }
    }
}
