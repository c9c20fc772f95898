// Stand-in for the platform's com.inet.plugin.NamedExtension, written from its callers in this tree.
package com.inet.plugin;

/**
 * An extension with a unique name.
 */
public interface NamedExtension
{
    /**
     * @return the name of the extension
     */
    String getExtensionName();
}
