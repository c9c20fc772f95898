/*
 * Binds Tickets.FIELD_CUSTOM_4 to the shared custom-field behaviour of the superclass; nothing
 * else is added.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

public class TicketFieldDefinitionCustom4 extends AbstractTicketFieldDefinitionForCustomFields
{

    public TicketFieldDefinitionCustom4()
    {
        super( Tickets.FIELD_CUSTOM_4 );
    }

}
