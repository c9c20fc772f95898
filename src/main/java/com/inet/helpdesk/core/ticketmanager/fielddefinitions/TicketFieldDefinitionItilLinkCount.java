/*
 * Shows how many ITIL links a ticket has as a text column, reading the count from a ticket
 * attribute and naming the column after the ITIL field's current display name.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;

import java.util.Comparator;

/**
 * The Field to count the itil links for the tickets
 */
public class TicketFieldDefinitionItilLinkCount extends TicketFieldDefinition
{

    /**
     * Default constructor
     */
    public TicketFieldDefinitionItilLinkCount()
    {
        super( TicketFieldDefinition.FIELD_GROUPING.TICKET, "itillinkcount", true, false );
    }

    @Override
    public String getDisplayName()
    {
        // The ITIL field's display name fills the argument of the "field.itillinkcount" message,
        // so renaming that field renames this column too.
        String itilDisplayName = HDFieldDisplayNameProvider.getDisplayNameForCustomField( Tickets.FIELD_ITIL_ID );
        String msgKey = "field." + getKey();
        return Tickets.MSG.getMsg( ClientLocale.getThreadLocale(), msgKey, new Object[]{itilDisplayName} );
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The cast selects String.valueOf(Object), so an absent count yields the text "null" and a
        // present one yields its decimal form.
        return String.valueOf( (Object)ticket.getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ) );
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // Tickets without an ITIL count attribute are sorted before tickets with a count.
        return Comparator.comparing( (TicketVO t) -> t.getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ),
                Comparator.nullsFirst( Comparator.naturalOrder() ) );
    }
}
