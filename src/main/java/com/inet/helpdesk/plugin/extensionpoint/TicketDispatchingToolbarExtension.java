package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

/**
 * An extension point to add buttons in the ticket dispatching toolbar.
 *
 */
public class TicketDispatchingToolbarExtension extends ToolbarExtension
{

    /**
     * Default constructor do not allow creation of extension from empty context
     */
    private TicketDispatchingToolbarExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null, null, null, null );
    }

    /**
     * The parameters defined here are exactly the parameters for @see
     * {@link ToolbarExtension#ToolbarExtension(String, String, String, String, String)}
     */
    public TicketDispatchingToolbarExtension( String extensionID,
                                        String actionClass,
                                        String alignmentId,
                                        String text,
                                        String iconPath )
    {
        // Arguments pass straight through in the same order as in the base toolbar constructor.
        super( extensionID, actionClass, alignmentId, text, iconPath );
    }

}
