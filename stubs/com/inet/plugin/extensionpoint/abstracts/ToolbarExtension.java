// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.ToolbarExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that adds a tool bar button to the client.
 */
public abstract class ToolbarExtension extends ActionExtension
{
    private final String customId;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the class of the action
     * @param customId the id that places the button
     * @param text the text
     * @param iconPath the path of the icon
     */
    protected ToolbarExtension( String extensionID, String actionClass, String customId, String text, String iconPath )
    {
        super( extensionID, actionClass, text, iconPath );
        this.customId = customId;
    }
}
