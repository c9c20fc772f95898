package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AdditionalDataPanelExtension;

/**
 * Proxy extension class to add a new panel to inquiry list preview panel.
 */
public class InquryListPreviewPanelExtension extends AdditionalDataPanelExtension
{

    /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private InquryListPreviewPanelExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * create a new extension that add a new panel to preview panel in {@link MainWindow}
     *
     * @param extensionID has to be unique per plugin
     * @param extensionClass the link to the extension class
     */
    public InquryListPreviewPanelExtension( String extensionID, String extensionClass )
    {
        // Only the id and class name are passed on; the panel is created later from the class
        // name.
        super( extensionID, extensionClass );
    }

}
