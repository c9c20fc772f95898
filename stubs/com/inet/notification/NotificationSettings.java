// Stand-in for the platform's com.inet.notification.NotificationSettings, written from its callers in this tree.
package com.inet.notification;

import java.util.Map;

/**
 * The notification settings of a user as stored in the user's data (JSON).
 */
public class NotificationSettings
{
    private final Map<String, Map<String, Boolean>> activeStates;

    private final boolean                           initialized;

    /**
     * @param activeStates per notification group the dispatchers (e.g. "notificationdispatcher.email") and whether they are active
     * @param initialized true if the settings have been set up for the user
     */
    public NotificationSettings( Map<String, Map<String, Boolean>> activeStates, boolean initialized )
    {
        this.activeStates = activeStates;
        this.initialized = initialized;
    }
}
