/*
 * Binds Tickets.FIELD_CUSTOM_7 to the shared custom-field behaviour of the superclass; nothing
 * else is added.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

public class TicketFieldDefinitionCustom7 extends AbstractTicketFieldDefinitionForCustomFields
{

    public TicketFieldDefinitionCustom7()
    {
        super( Tickets.FIELD_CUSTOM_7 );
    }

}
