// Stand-in for the platform's com.inet.plugin.ServerPluginManagerListener, written from its callers in this tree.
package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

/**
 * Listens to the plug-in manager; called by the veto manager when a veto has finished.
 */
public interface ServerPluginManagerListener
{
    /**
     * Called when the veto of a type has finished.
     * @param type the finished type, or null when all vetoes have finished
     */
    void vetoFinished( VetoType type );
}
