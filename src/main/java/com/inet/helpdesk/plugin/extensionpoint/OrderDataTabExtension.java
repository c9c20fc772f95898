package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AdditionalDataPanelExtension;

/**
 * Proxy extension class to access public infos and add components to order tab.
 */
public class OrderDataTabExtension extends AdditionalDataPanelExtension
{

    /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private OrderDataTabExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * create a new extension that add a so called Tab-Page to {@link MainWindow} to handle orders.
     * <br>
     * To change the place of the new Tab-Page you can use the definition in /configuration/project.xml. In this xml file
     * you can render it as in-front to filled area, as below the filled area, in a extra scroll-pane,
     * in the column of special fields or under (at the bottom) the system fields. This file will be auto generated
     * after first start. Now you find it as "orderPages" and you can use given fragment in configuration and your
     * extension code.
     *
     * @param extensionID has to be unique per plugin
     * @param extensionClass the link to the extension class
     */
    public OrderDataTabExtension( String extensionID, String extensionClass )
    {
        // The placement is read from the "orderPages" entry of the project configuration; only the
        // id and class are stored here.
        super( extensionID, extensionClass );
    }

}
