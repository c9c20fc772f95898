package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Abstract base class for extensions selection listeners for ticket processing.
 * 
 *
 */
public abstract class TicketSelectionChangeListenerExtension extends AbstractExtension
{
    private String listenerClass;

    /**
     * Prevent default constructor use.
     */
    private TicketSelectionChangeListenerExtension()
    {
        // Never called. Because it is private, subclasses must call the two-argument constructor.
        super( null );
    }

    /**
     * A new extension for listeners for selections in ticket processing.
     * 
     * @param extensionId the id
     * @param listenerClass the listener class, which implements
     *            {@link TicketSelectionChangeListener}
     */
    public TicketSelectionChangeListenerExtension( String extensionId, String listenerClass )
    {
        super( extensionId );
        // The value is kept only as a class name. Nothing here checks that it exists or implements
        // the listener interface.
        this.listenerClass = listenerClass;
    }

    /**
     * Get the listener class.
     * 
     * @return the class, which implements {@link TicketSelectionChangeListener}
     */
    public String getListenerClass()
    {
        // Returns exactly the value given to the constructor, which may be null.
        return listenerClass;
    }

}
