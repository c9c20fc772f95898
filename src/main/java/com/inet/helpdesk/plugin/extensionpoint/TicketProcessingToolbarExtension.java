package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

/**
 * Extension point for ticket processing panel. In oder to add buttons or further dropdowns. Plugins must return an action class. In addition,
 * they must have an id to identify the button. For dropdown an absolute path to the icon must be communicated. These extensions are filtered
 * with a List Filter in order to use different extension points.
 *
 */
public class TicketProcessingToolbarExtension extends ToolbarExtension
{

    private TicketProcessingToolbarExtension()
    {
        // Never called. The five nulls only satisfy the base class constructor, so every instance
        // must use the public constructor.
        super( null, null, null, null, null );
    }

    public TicketProcessingToolbarExtension( String extensionID, String actionClass, String customId, String text,
                                             String iconPath )
    {
        // All five values go to the base class unchanged. Any filtering by toolbar happens outside
        // this class.
        super( extensionID, actionClass, customId, text, iconPath );
    }
}
