// Stand-in for the platform's com.inet.notification.Notification, written from its callers in this tree.
package com.inet.notification;

/**
 * A message for a user.
 */
public class Notification
{
    private final String title;

    private final String message;

    private boolean      critical;

    private String       groupingKey;

    private String       targetUrl;

    /**
     * @param title the title
     * @param message the text
     */
    public Notification( String title, String message )
    {
        this.title = title;
        this.message = message;
    }

    /**
     * @param critical true if the user must notice it
     */
    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    /**
     * @param groupingKey the key of the group the notification belongs to
     */
    public void setGroupingKey( String groupingKey )
    {
        this.groupingKey = groupingKey;
    }

    /**
     * @param targetUrl the relative URL that the notification opens
     */
    public void setTargetUrl( String targetUrl )
    {
        this.targetUrl = targetUrl;
    }
}
