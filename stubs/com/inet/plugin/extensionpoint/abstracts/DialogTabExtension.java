// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.DialogTabExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that adds a tab to a client dialog.
 */
public abstract class DialogTabExtension extends AbstractExtension
{
    private final String dialogBaseClass;

    /**
     * @param extensionID the id of the extension
     * @param dialogBaseClass the class of the tab
     */
    protected DialogTabExtension( String extensionID, String dialogBaseClass )
    {
        super( extensionID );
        this.dialogBaseClass = dialogBaseClass;
    }
}
