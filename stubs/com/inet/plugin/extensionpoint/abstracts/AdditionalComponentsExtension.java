// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.AdditionalComponentsExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that adds components to a client panel.
 */
public abstract class AdditionalComponentsExtension extends AbstractExtension
{
    private final String extensionClass;

    /**
     * @param extensionID the id of the extension
     * @param extensionClass the class of the components
     */
    protected AdditionalComponentsExtension( String extensionID, String extensionClass )
    {
        super( extensionID );
        this.extensionClass = extensionClass;
    }
}
