// Stand-in for the platform's com.inet.plugin.CoreServerPlugin, written from its callers in this tree.
package com.inet.plugin;

/**
 * Marks the plug-in that is the core of the application.
 */
public interface CoreServerPlugin
{
}
