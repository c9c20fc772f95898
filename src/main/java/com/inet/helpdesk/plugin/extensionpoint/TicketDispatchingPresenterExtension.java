package com.inet.helpdesk.plugin.extensionpoint;

/**
 * Extensions for adding implementations of {@link ServerDispatcherSelectionPresenter}
 * <br>
 * Provide basics for selection presenter of the ticket dispatch tab. It just holds a link to the new extension point
 * definition that relates from now on to the new extension point.
 * 
 *
 */
public class TicketDispatchingPresenterExtension extends TicketSelectionChangeListenerExtension
{
    /**
     * private constructor for extension deserialization
     */
    private TicketDispatchingPresenterExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * @param extensionId has to be unique per plugin
     * @param listenerClass the link to the extension class
     */
    public TicketDispatchingPresenterExtension( String extensionId, String listenerClass )
    {
        // All behaviour comes from the listener base class; this type only marks the dispatch-tab
        // registration.
        super( extensionId, listenerClass );
    }

}
