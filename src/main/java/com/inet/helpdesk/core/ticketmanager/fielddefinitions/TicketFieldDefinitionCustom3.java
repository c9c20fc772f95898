/*
 * Binds Tickets.FIELD_CUSTOM_3 to the shared custom-field behaviour of the superclass; nothing
 * else is added.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

public class TicketFieldDefinitionCustom3 extends AbstractTicketFieldDefinitionForCustomFields
{

    public TicketFieldDefinitionCustom3()
    {
        super( Tickets.FIELD_CUSTOM_3 );
    }

}
