package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.plugin.NamedExtension;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

/**
 * Interface for a ticket page extension
 *
 */
@InternalApi
public interface TicketPageExtension extends NamedExtension
{

    /**
     * the name
     * 
     * @return the name
     */
    String getDispayName();

    /**
     * the description
     * 
     * @return a description
     */
    String getDescription();

    /**
     * the URL of the content
     * 
     * @return the URL, must not be null
     */
    URL getTemplateURL();

    /**
     * is this visible by default?
     * 
     * @return true if this is a default visible extension
     */
    boolean isDefaultVisible();

    /**
     * is a extension available?
     * Could be used to check if a user is a supporter or customer.
     *
     * @param user the current user
     * @return true if available for this user, otherwise false
     */
    boolean isAvailable( UserAccount user );

    /**
     * Check if this page extension should be shown on the given ticket page.
     * 
     * @param ticketNumber the ticket number to display
     * @return true if this page should be visible for this ticket, otherwise false
     */
    boolean isVisibleForTicket( int ticketNumber );

    /**
     * Retrieves a TicketPageHint for this specific extension and user if there is one to show.
     *
     * @param user the user informations
     * @param ticket the ticket vo
     *
     * @return the hint for the given user and ticket or null if there is none available.
     */
    default TicketPageHint getHint(UserAccount user, TicketVO ticket) {
        // By default no hint is shown for any user or ticket.
        return null;
    }
}
