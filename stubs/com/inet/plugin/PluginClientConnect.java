// Stand-in for the platform's com.inet.plugin.PluginClientConnect, written from its callers in this tree.
package com.inet.plugin;

/**
 * An extension that gives messages to the polling desktop clients.
 */
public interface PluginClientConnect
{
    /**
     * @param sessionId the id of the client session
     * @return key and value of a message for the session, or null
     */
    String[] getMessageForSession( int sessionId );
}
