// Stand-in for the platform's com.inet.plugin.ServerPluginDescription, written from its callers in this tree.
package com.inet.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The description of a loaded plug-in.
 */
public class ServerPluginDescription
{
    private final String                   id;

    private final Map<String, ClassLoader> dependencies = new LinkedHashMap<>();

    /**
     * @param id the plug-in id
     */
    public ServerPluginDescription( String id )
    {
        this.id = id;
    }

    /**
     * Adds a dependency of the plug-in.
     * @param name the name of the dependency
     * @param loader the class loader that supplies it
     */
    public synchronized void addDependency( String name, ClassLoader loader )
    {
        dependencies.put( name, loader );
    }
}
