package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension point for ticket processing GUI data updater plugins.
 *
 */
public class TicketProcessingGUIDataUpdateExtension extends CreateInstanceExtension
{

    /**
     * Prevent default constructor use.
     */
    private TicketProcessingGUIDataUpdateExtension()
    {
        // The private constructor is never called. It exists only so that the class has no usable
        // default constructor.
        super( null, null );
    }

    /**
     * 
     * @param extensionID {@inheritDoc}
     * @param updateClassName {@inheritDoc}
     */
    public TicketProcessingGUIDataUpdateExtension( String extensionID, String updateClassName )
    {
        // Both values are passed to the base class unchanged. No check for null is made here.
        super( extensionID, updateClassName );
    }
}
