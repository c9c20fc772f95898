package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.usersandgroups.api.UserField;

import java.util.Collections;
import java.util.List;

/**
 * The client settings of the ticket list that can be saved as default for all users: the visibility of
 * the ticket views, which {@link TicketViewManagerImpl} reads as default for users without their own.
 */
public class UserFieldsWithClientSettingsForTicketList implements UserFieldsWithClientSettings
{

    @Override
    public List<UserField<String>> getUserFieldsWithClientSettings()
    {
        // Only the ticket view visibility is offered as a default for all users; no other user
        // field of the ticket list is listed.
        return Collections.singletonList( TicketViewManager.TICKET_VIEW_VISIBILITY );
    }
}
