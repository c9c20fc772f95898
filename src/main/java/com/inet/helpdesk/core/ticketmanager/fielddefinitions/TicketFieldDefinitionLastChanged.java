package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * FieldDefinition for the last changed field
 *
 */
public class TicketFieldDefinitionLastChanged extends AbstractTicketFieldDefinitionWithDate {

    /**
     * The Constructor
     */
    public TicketFieldDefinitionLastChanged() {
        // The last changed attribute is shown and handled as a date field.
        super(Tickets.ATTRIBUTE_LAST_CHANGED, true);
    }

}
