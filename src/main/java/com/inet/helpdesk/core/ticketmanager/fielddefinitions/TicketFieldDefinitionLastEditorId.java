/*
 * Shows a ticket's last editor through its user-field superclass and sorts by user display name
 * via the user search engine under the key "lasteditorid".
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * FieldDefinition for the last editor field
 *
 */
public class TicketFieldDefinitionLastEditorId extends AbstractTicketFieldDefinitionWithUser {

    /**
     * The Constructor
     */
    public TicketFieldDefinitionLastEditorId() {
        super(Tickets.ATTRIBUTE_LAST_EDITOR_GUID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // The order comes from the user account display name held by the search engine.
        return new FieldSortedIteratorDefinition( "lasteditorid", UserManager.getInstance().getSearchEngine(),
                "useraccountdisplayname" );
    }
}
