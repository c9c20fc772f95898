package com.inet.helpdesk.plugin.extensionpoint;

/**
 * Extension point for vetoable change listeners for ticket processing.
 * 
 *
 */
public class TicketProcessingVetoableChangeListenerExtension extends TicketVetoableChangeListenerExtension
{

    /**
     * Prevent default constructor use.
     */
    private TicketProcessingVetoableChangeListenerExtension()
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
    public TicketProcessingVetoableChangeListenerExtension( String extensionId, String listenerClass )
    {
        // The listener class name is stored by TicketVetoableChangeListenerExtension and read back
        // through getListenerClass().
        super( extensionId, listenerClass );
    }
}
