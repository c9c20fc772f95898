package com.inet.helpdesk.plugin.extensionpoint;

/**
 * Extensions for adding implementations of {@link ServerDispatcherVetoableActionListener}.
 * <br>
 * Provide basics for listener of the ticket dispatching tab. It just holds a link to the new extension point
 * definition that relates from now on to the new extension point.
 * 
 *
 */
public class TicketDispatchingVetoableActionListenerExtension extends TicketVetoableActionListenerExtension
{
    /**
     * private constructor for extension deserialization
     */
    private TicketDispatchingVetoableActionListenerExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * @param extensionId has to be unique per plugin
     * @param listenerClass the link to the extension class
     */
    public TicketDispatchingVetoableActionListenerExtension( String extensionId, String listenerClass )
    {
        // Everything is delegated; this subclass only gives the dispatching tab its own extension
        // type.
        super( extensionId, listenerClass );
    }

}
