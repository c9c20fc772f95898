// Stand-in for the platform's com.inet.notification.PermissionNotificationGenerator, written from its callers in this tree.
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

/**
 * Creates a notification for every user with one of the permissions, once per period.
 */
public abstract class PermissionNotificationGenerator
{
    /**
     * @param permissions the permissions of which a user needs one to get the notification; not kept, this host lists
     *            no notifications
     */
    protected PermissionNotificationGenerator( Permission[] permissions )
    {
    }

    /**
     * @return the id of the generator
     */
    public abstract GUID getId();

    /**
     * @return the key of the current period; a user gets one notification per period, null for once only
     */
    public abstract String getPeriodKey();

    /**
     * @return the notification
     */
    public abstract Notification createNotification();

    /**
     * @return the key that groups the notifications, null for none
     */
    public String getGroupingKey()
    {
        return null;
    }
}
