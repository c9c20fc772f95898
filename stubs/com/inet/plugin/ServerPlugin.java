// Stand-in for the platform's com.inet.plugin.ServerPlugin, written from its callers in this tree.
package com.inet.plugin;

/**
 * A plug-in of the server. The host calls preInit, registerExtension, registerHelp and init in this order.
 */
public interface ServerPlugin
{
    /**
     * @param description the description of this plug-in
     */
    void preInit( ServerPluginDescription description );

    /**
     * @param spm the plug-in manager to register the extensions with
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * @param container takes the help providers of this plug-in
     */
    void registerHelp( HelpProviderContainer container );

    /**
     * @param spm the plug-in manager with all extensions
     */
    void init( ServerPluginManager spm );

    /**
     * Called before the server restarts.
     */
    void restart();

    /**
     * Called when the server stops.
     */
    void reset();

    /**
     * @return the application description of this plug-in
     */
    ApplicationDescription getApplicationDescription();
}
