// Stand-in for the platform's com.inet.shared.plugins.theme.server.ThemeResource, written from its callers in this tree.
package com.inet.shared.plugins.theme.server;

import java.net.URL;

/**
 * A style sheet (LESS) that a plug-in adds to the theme of an application.
 */
public class ThemeResource
{
    private final int    priority;

    private final String appKey;

    private final URL    resource;

    /**
     * @param appKey the application, e.g. "remotegui"
     * @param resource the style sheet
     */
    public ThemeResource( String appKey, URL resource )
    {
        this( 100, appKey, resource );
    }

    /**
     * @param priority the order among the resources of the application, lower first
     * @param appKey the application, e.g. "remotegui"
     * @param resource the style sheet
     */
    public ThemeResource( int priority, String appKey, URL resource )
    {
        this.priority = priority;
        this.appKey = appKey;
        this.resource = resource;
    }
}
