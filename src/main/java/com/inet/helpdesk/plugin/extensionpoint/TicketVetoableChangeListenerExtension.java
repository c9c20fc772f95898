package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Extension point for ticket vetoable listeners.
 * 
 *
 */
public class TicketVetoableChangeListenerExtension extends AbstractExtension
{
    private String listenerClass;

    /**
     * Prevent default constructor use.
     */
    private TicketVetoableChangeListenerExtension()
    {
        // Never called. Because it is private, subclasses must call the two-argument constructor.
        super( null );
    }

    /**
     * A new extension for listeners for changes for a ticket.
     * 
     * @param extensionId the id
     * @param listenerClass the listener class, which implements {@link TicketVetoableChangeListener}
     */
    public TicketVetoableChangeListenerExtension( String extensionId, String listenerClass )
    {
        super( extensionId );
        // The value is stored as a plain class name with no check that it exists or implements the
        // listener interface.
        this.listenerClass = listenerClass;
    }

    /**
     * Get the listener Class.
     * 
     * @return the class, which implements {@link TicketVetoableChangeListener}
     */
    public String getListenerClass()
    {
        // Returns the constructor value unchanged. There is no setter, so the value is fixed after
        // construction.
        return listenerClass;
    }
}
