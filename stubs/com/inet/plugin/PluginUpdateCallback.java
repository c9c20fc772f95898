// Stand-in for the platform's com.inet.plugin.PluginUpdateCallback, written from its callers in this tree.
package com.inet.plugin;

/**
 * An extension that delivers data updates to the polling desktop clients.
 */
public interface PluginUpdateCallback
{
    /**
     * @return the key under which clients ask for the update and get the answer
     */
    String getRequestKey();

    /**
     * @param version the version the client has
     * @return the update or null if there is none
     */
    String getDataUpdate( long version );
}
