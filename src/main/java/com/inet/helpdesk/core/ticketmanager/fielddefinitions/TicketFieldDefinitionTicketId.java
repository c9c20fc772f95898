/*
 * Presents a ticket's numeric ID as a column formatted for the client's locale, while sorting
 * compares the raw integers.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;

import java.text.NumberFormat;
import java.util.Comparator;

/**
 * Field the contains the ID of a ticket
 */
public class TicketFieldDefinitionTicketId extends TicketFieldDefinition {

    /**
     * Default constructor
     */
    public TicketFieldDefinitionTicketId() {
        super( FIELD_GROUPING.TICKET, "ticketid", true, false );
    }

    @Override
    public String getDisplayValue( TicketVO ticket ) {
        // Uses the thread's client locale, so 12345 may show as "12,345" in English.
        return NumberFormat.getIntegerInstance( ClientLocale.getThreadLocale() ).format( ticket.getID() );
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // Compares numbers, not the formatted text, so ticket 9 sorts before 10.
        return ( TicketVO o1, TicketVO o2 ) -> Integer.compare( o1.getID(), o2.getID() );
    }
}
