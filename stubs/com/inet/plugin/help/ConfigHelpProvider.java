// Stand-in for the platform's com.inet.plugin.help.ConfigHelpProvider, written from its callers in this tree.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Provides the help pages of the configuration.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl
{
    /**
     * @param key the key of the help pages
     * @param priority the sort order
     * @param permissions the permissions of which the user needs one
     */
    protected ConfigHelpProvider( String key, int priority, Permission[] permissions )
    {
        super( key, priority, permissions );
    }
}
