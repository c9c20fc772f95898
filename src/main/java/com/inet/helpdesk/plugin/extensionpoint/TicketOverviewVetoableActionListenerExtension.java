package com.inet.helpdesk.plugin.extensionpoint;

/**
 * Extensions for adding implementations of {@link ServerDispatcherVetoableActionListener}.
 * <br>
 * Provide basics for listener of the ticket overview. It just holds a link to the new extension point
 * definition that relates from now on to the new extension point.
 * 
 *
 */
public class TicketOverviewVetoableActionListenerExtension extends TicketVetoableActionListenerExtension
{
    /**
     * private constructor for extension deserialization
     */
    private TicketOverviewVetoableActionListenerExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * @param extensionID has to be unique per plugin
     * @param listenerClass the link to the extension class
     */
    public TicketOverviewVetoableActionListenerExtension( String extensionID, String listenerClass )
    {
        // Everything is delegated; this subclass only gives the overview listener its own
        // extension type.
        super( extensionID, listenerClass );
    }

}
