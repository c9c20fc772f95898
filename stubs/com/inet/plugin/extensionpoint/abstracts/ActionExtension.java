// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.ActionExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

import java.util.Properties;

/**
 * An extension that adds an action with text and icon to the client.
 */
public abstract class ActionExtension extends AbstractExtension
{
    private final String     actionClass;

    private final String     text;

    private final String     iconPath;

    private final Properties actionProperties = new Properties();

    /**
     * @param extensionID the id of the extension
     * @param actionClass the class of the action
     * @param text the text
     * @param iconPath the path of the icon
     */
    protected ActionExtension( String extensionID, String actionClass, String text, String iconPath )
    {
        super( extensionID );
        this.actionClass = actionClass;
        this.text = text;
        this.iconPath = iconPath;
    }

    /**
     * @param key the key
     * @param value the value
     */
    protected void addActionProperty( String key, String value )
    {
        actionProperties.setProperty( key, value );
    }

    /**
     * @return the properties of the action
     */
    public Properties getActionProperties()
    {
        return actionProperties;
    }
}
