package com.inet.helpdesk.plugin.extensionpoint;

/**
 * ExtensionPoint for vetoable action listeners for ticket processing.
 * 
 *
 */
public class TicketProcessingVetoableActionListenerExtension extends TicketVetoableActionListenerExtension
{

    /**
     * Prevent default constructor use.
     */
    private TicketProcessingVetoableActionListenerExtension()
    {
        // Never called. It blocks the default constructor, so an instance always has an id and a
        // listener class.
        super( null, null );
    }

    /**
     * 
     * @param extensionId {@inheritDoc}
     * @param listenerClass {@inheritDoc}
     */
    public TicketProcessingVetoableActionListenerExtension( String extensionId, String listenerClass )
    {
        // The listener class name is stored by TicketVetoableActionListenerExtension and read back
        // through getListenerClass().
        super( extensionId, listenerClass );
    }
}
