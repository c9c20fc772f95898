package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.MenuExtension;

/**
 * Proxy extension class to add new possibilities to context menu of ticket list.
 */
public class TicketListToolPopUpExtension extends MenuExtension
{

    /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private TicketListToolPopUpExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null, null, null );
    }

    /**
     * create a new extension that add a menu item to the context menu of the ticket list
     *
     * @param extensionID has to be unique per plugin
     * @param actionClass the link to the {@link AbstractAction} class
     * @param text the headline to show in the menu
     * @param iconPath the icon to show in the menu
     */
    public TicketListToolPopUpExtension( String extensionID, String actionClass, String text, String iconPath )
    {
        // The text and icon are stored as given; the action class is resolved later by name.
        super( extensionID, actionClass, text, iconPath );
    }

}
