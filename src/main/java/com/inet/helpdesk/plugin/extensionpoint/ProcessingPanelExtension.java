package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AdditionalComponentsExtension;

/**
 * Proxy extension class to add new components to processing panel and access public infos.
 */
public class ProcessingPanelExtension extends AdditionalComponentsExtension
{

    /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private ProcessingPanelExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }


    /**
     * create a new extension that add a panel to comment panel of {@link MainWindow}
     *
     * @param extensionID has to be unique per plugin
     * @param extensionClass the link to the extension class
     */
    public ProcessingPanelExtension( String extensionID, String extensionClass )
    {
        // Only the id and class name are passed on to the base class.
        super( extensionID, extensionClass );
    }

}
