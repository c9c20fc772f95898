package com.inet.helpdesk.plugin.extensionpoint;

/**
 * Extensions for adding implementations of {@link ServerDispatcherSelectionPresenter}
 * <br>
 * Provide basics for selection presenter of the ticket overview. It just holds a link to the new extension point
 * definition that relates from now on to the new extension point.
 * 
 *
 */
public class TicketOverviewPresenterExtension extends TicketSelectionChangeListenerExtension
{
    /**
     * private constructor for extension deserialization
     */
    private TicketOverviewPresenterExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * @param extensionId has to be unique per plugin
     * @param listenerClass the link to the extension class
     */
    public TicketOverviewPresenterExtension( String extensionId, String listenerClass )
    {
        // Everything is delegated; this subclass only marks the overview presenter registration.
        super( extensionId, listenerClass );
    }

}
