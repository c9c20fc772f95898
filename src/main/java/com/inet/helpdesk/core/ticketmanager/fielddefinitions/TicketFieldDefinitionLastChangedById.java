/*
 * Shows who last changed a ticket, using its user-field superclass for display. Changes with no
 * recorded user are shown as made automatically. Sorting is by user display name through the user
 * search engine.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * FieldDefinition for the last changed by field
 *
 */
public class TicketFieldDefinitionLastChangedById extends AbstractTicketFieldDefinitionWithUser {

    /**
     * The Constructor
     */
    public TicketFieldDefinitionLastChangedById() {
        super(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID);
    }

    @Override
    public String getDisplayValue(TicketVO ticket)
    {
        Object value = ticket.getFieldOrAttributeValue( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID );
        // With no stored user GUID, the change has no attributed user, so a localized
        // "automatically" text is shown instead of a name.
        if( value == null )
        {
            return Tickets.MSG.getMsg( "field.lastchangedbyid.automatically" );
        }
        else
        {
            return super.getDisplayValue( ticket );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Sorts under the key "lastchangedbyid" through the user search engine, ordered by
        // "useraccountdisplayname".
        return new FieldSortedIteratorDefinition( "lastchangedbyid", UserManager.getInstance().getSearchEngine(),
                "useraccountdisplayname" );
    }

}
