package com.inet.helpdesk.plugin.extensionpoint;

/**
 * Extensions for adding implementations of {@link ServerDispatcherVetoableChangeListener}.
 * <br>
 * Provide basics for change listener. It just holds a link to the new extension point
 * definition that relates from now on to the new extension point.
 * 
 *
 */
public class TicketOverviewVetoableChangeListenerExtension extends TicketVetoableChangeListenerExtension
{
    /**
     * private constructor for extension deserialization
     */
    private TicketOverviewVetoableChangeListenerExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * @param extensionId has to be unique per plugin
     * @param listenerClass the link to the extension class
     */
    public TicketOverviewVetoableChangeListenerExtension( String extensionId, String listenerClass )
    {
        // Everything is delegated; this subclass only gives the overview change listener its own
        // extension type.
        super( extensionId, listenerClass );
    }

}
