// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.TreeNodeExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that adds a node to a client tree.
 */
public abstract class TreeNodeExtension extends AbstractExtension
{
    private final String rpcFunctionName;

    private final String text;

    private final String description;

    private final String iconName;

    /**
     * @param extensionID the id of the extension
     * @param rpcFunctionName the function that delivers the node content
     * @param text the text
     * @param description the description
     * @param iconName the icon
     */
    protected TreeNodeExtension( String extensionID, String rpcFunctionName, String text, String description, String iconName )
    {
        super( extensionID );
        this.rpcFunctionName = rpcFunctionName;
        this.text = text;
        this.description = description;
        this.iconName = iconName;
    }
}
