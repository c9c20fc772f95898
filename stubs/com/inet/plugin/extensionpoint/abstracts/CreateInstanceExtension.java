// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that names a class of which the client creates an instance.
 */
public abstract class CreateInstanceExtension extends AbstractExtension
{
    private final String className;

    /**
     * @param extensionID the id of the extension
     * @param className the class to instantiate
     */
    protected CreateInstanceExtension( String extensionID, String className )
    {
        super( extensionID );
        this.className = className;
    }
}
