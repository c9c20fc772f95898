package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * FieldDefinition for the follow up date field
 *
 */
public class TicketFieldDefinitionInquiryDate extends AbstractTicketFieldDefinitionWithDate {

    /**
     * The Constructor
     */
    public TicketFieldDefinitionInquiryDate() {
        // The inquiry date attribute is shown and handled as a date field.
        super(Tickets.ATTRIBUTE_INQUIRY_DATE, true);
    }

}
