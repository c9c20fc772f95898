package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Extension point for ticket vetoable listeners.
 * 
 *
 */
public class TicketVetoableActionListenerExtension extends AbstractExtension
{
    private String listenerClass;

    /**
     * Prevent default constructor use.
     */
    private TicketVetoableActionListenerExtension()
    {
        // Never called. Because it is private, subclasses must call the two-argument constructor.
        super( null );
    }

    /**
     * A new extension for Vetoable listeners for a ticket.
     * 
     * @param extensionID the id
     * @param listenerClass the listener class, which implements {@link TicketVetoableActionListener}
     */
    public TicketVetoableActionListenerExtension( String extensionID, String listenerClass )
    {
        super( extensionID );
        // The value is stored as a plain class name with no check that it exists or implements the
        // listener interface.
        this.listenerClass = listenerClass;
    }

    /**
     * Get the listener Class.
     * 
     * @return the class, which implements {@link TicketVetoableActionListener}
     */
    public String getListenerClass()
    {
        // Returns the constructor value unchanged. There is no setter, so the value is fixed after
        // construction.
        return listenerClass;
    }
}
