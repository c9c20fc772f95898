/*
 * Binds Tickets.FIELD_CUSTOM_1 to the shared custom-field behaviour of the superclass; the class
 * adds nothing beyond its key.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

public class TicketFieldDefinitionCustom1 extends AbstractTicketFieldDefinitionForCustomFields
{

    /**
     * constructor
     */
    public TicketFieldDefinitionCustom1()
    {
        super( Tickets.FIELD_CUSTOM_1 );
    }

}
