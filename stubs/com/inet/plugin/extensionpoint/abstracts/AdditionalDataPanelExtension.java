// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.AdditionalDataPanelExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that adds a data panel (tab) to the client.
 */
public abstract class AdditionalDataPanelExtension extends AbstractExtension
{
    private final String extensionClass;

    /**
     * @param extensionID the id of the extension
     * @param extensionClass the class of the panel
     */
    protected AdditionalDataPanelExtension( String extensionID, String extensionClass )
    {
        super( extensionID );
        this.extensionClass = extensionClass;
    }
}
