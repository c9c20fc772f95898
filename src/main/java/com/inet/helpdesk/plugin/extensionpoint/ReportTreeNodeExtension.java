package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.TreeNodeExtension;

/**
 * To handle another position in the report node tree. This is nice to call methods that are independent from reports.
 * These methods could be "Template Pages", "EMail dialog", "snapshot dialog", "resource dialog", ...
 *
 */
public class ReportTreeNodeExtension extends TreeNodeExtension
{

    /**
     * Reduces the visibility of the default constructor to force the use of the explicit extension constructor.
     */
    @SuppressWarnings( "unused" )
    private ReportTreeNodeExtension()
    {
        // Null placeholders used only for deserialization; the annotation only silences the
        // warning about the unused private constructor.
        super( null, null, null, null, null );
    }

    /**
     * @param extensionId the unique id of this extension (a subscription of class of this extension would be fine)
     * @param rpcFunctionName the name of the rpc function called by selecting this tree node
     * @param text the text shown in the report tree
     * @param description the tooltip shown for this tree node
     * @param iconName the name of the icon in the resources folder
     */
    public ReportTreeNodeExtension( String extensionId, String rpcFunctionName, String text, String description, String iconName )
    {
        // The rpc function name decides what runs when the node is selected; the text and icon are
        // for display only.
        super( extensionId, rpcFunctionName, text, description, iconName );
    }

    /**
     * @param extensionId the unique id of this extension (a subscription of class of this extension would be fine)
     * @param rpcFunctionName the name of the rpc function called by selecting this tree node
     * @param text the text shown in the report tree
     * @param iconName the name of the icon in the resources folder
     */
    public ReportTreeNodeExtension( String extensionId, String rpcFunctionName, String text, String iconName )
    {
        // The short form passes a null description, so this node shows no tooltip.
        this( extensionId, rpcFunctionName, text, null, iconName );
    }

}
