package com.inet.helpdesk.plugin;

import com.inet.annotations.InternalApi;
import com.inet.plugin.client.ClientPlugin;

import java.util.ArrayList;

/**
 * Provides the client plugins.
 */
@InternalApi
public interface PluginEntryPoint {

    /**
     * @return the client plugins
     */
    public ArrayList<ClientPlugin> getClientPlugins();

}
