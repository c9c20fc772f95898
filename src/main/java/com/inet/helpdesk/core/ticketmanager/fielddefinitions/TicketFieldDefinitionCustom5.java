/*
 * Binds Tickets.FIELD_CUSTOM_5 to the shared custom-field behaviour of the superclass; nothing
 * else is added.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

public class TicketFieldDefinitionCustom5 extends AbstractTicketFieldDefinitionForCustomFields
{

    public TicketFieldDefinitionCustom5()
    {
        super( Tickets.FIELD_CUSTOM_5 );
    }

}
