// Stand-in for the platform's com.inet.plugin.HelpProviderContainer, written from its callers in this tree.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Collects the help providers of the plug-ins.
 */
public class HelpProviderContainer
{
    private final List<Map.Entry<HelpProviderImpl, String[]>> providers = new ArrayList<>();

    /**
     * @param provider the provider
     * @param parents the keys of the parent help pages, can be empty
     */
    public synchronized void add( HelpProviderImpl provider, String[] parents )
    {
        providers.add( Map.entry( provider, parents.clone() ) );
    }
}
