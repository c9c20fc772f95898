// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.MenuExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that adds a menu item to the client.
 */
public abstract class MenuExtension extends ActionExtension
{
    private String group;

    /**
     * @param extensionID the id of the extension
     * @param actionClass the class of the action
     * @param text the text
     * @param iconPath the path of the icon
     */
    protected MenuExtension( String extensionID, String actionClass, String text, String iconPath )
    {
        super( extensionID, actionClass, text, iconPath );
    }

    /**
     * @return the menu group or null
     */
    public String getGroup()
    {
        return group;
    }
}
