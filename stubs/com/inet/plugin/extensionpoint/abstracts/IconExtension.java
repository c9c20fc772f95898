// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.IconExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension with an icon.
 */
public interface IconExtension
{
    /**
     * @return the path of the icon
     */
    String getIconPath();
}
