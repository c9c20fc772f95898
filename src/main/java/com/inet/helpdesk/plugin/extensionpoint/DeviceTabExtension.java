package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AdditionalDataPanelExtension;

/**
 * Proxy extension class for adding a new tab to device dialog.
 */
public class DeviceTabExtension extends AdditionalDataPanelExtension
{

    /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private DeviceTabExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * create a new extension that add a so called Tab-Page to {@link MainWindow}
     * <br>
     * To change the place of the new Tab-Page you can use the definition in /configuration/project.xml. In this xml file
     * you can place the components as tabs, render it as in-front to filled area, as below the filled area, in a extra scroll-pane,
     * in the column of special fields or under (at the bottom) the system fields. This file will be auto generated
     * after first start. Now you find it as "tabPages" and you can use given fragment in configuration and your
     * extension code.
     *
     * @param extensionID has to be unique per plugin
     * @param extensionClass the link to the extension class
     */
    public DeviceTabExtension( String extensionID, String extensionClass )
    {
        // The placement of the tab comes from the project configuration, not from this
        // constructor; only the id and class are stored.
        super( extensionID, extensionClass );
    }

}
