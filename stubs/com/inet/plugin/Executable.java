// Stand-in for the platform's com.inet.plugin.Executable, written from its callers in this tree.
package com.inet.plugin;

/**
 * Code that runs when a plug-in is loaded.
 */
public interface Executable
{
    /**
     * Runs the code.
     */
    void execute();
}
