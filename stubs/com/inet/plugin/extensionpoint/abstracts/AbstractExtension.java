// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.AbstractExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * The base of the extensions that the desktop client receives as JSON.
 */
public abstract class AbstractExtension
{
    private final String extensionID;

    /**
     * @param extensionID the id of the extension
     */
    protected AbstractExtension( String extensionID )
    {
        this.extensionID = extensionID;
    }

    /**
     * @return the id of the extension
     */
    public String getExtensionID()
    {
        return extensionID;
    }
}
