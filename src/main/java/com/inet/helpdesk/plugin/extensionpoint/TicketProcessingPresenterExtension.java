package com.inet.helpdesk.plugin.extensionpoint;

/**
 * Extension point for ticket processing pre selection listeners.
 * 
 *
 */
public class TicketProcessingPresenterExtension extends TicketSelectionChangeListenerExtension
{

    /**
     * Prevent default constructor use.
     */
    private TicketProcessingPresenterExtension()
    {
        // Never called. It blocks the no-argument constructor, so every instance needs an id and a
        // listener class.
        super( null, null );
    }

    /**
     * 
     * @param extensionId {@inheritDoc}
     * @param listenerClass {@inheritDoc}
     */
    public TicketProcessingPresenterExtension( String extensionId, String listenerClass )
    {
        // The listener class name is stored by the base class and returned through
        // getListenerClass().
        super( extensionId, listenerClass );
    }
}
