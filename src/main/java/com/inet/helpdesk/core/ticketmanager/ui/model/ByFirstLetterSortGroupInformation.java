package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.util.StringFunctions;

/**
 * A {@link SortGroupInformation} implementation that creates a single sort group display for a {@link TicketVO}
 *
 */
@InternalApi
public class ByFirstLetterSortGroupInformation extends SortGroupInformation {

    private TicketFieldDefinition ticketFieldDefinition;

    /**
     * Creates a new instance for the provided ticket field definition.
     * @param ticketFieldDefinition The field definition to use to get the display value
     */
    public ByFirstLetterSortGroupInformation(TicketFieldDefinition ticketFieldDefinition) {
        this.ticketFieldDefinition = ticketFieldDefinition;
    }

    @Override
    public boolean supportsSortGroups() {
        return true;
    }

    @Override
    public String getSortGroupKey(TicketVO ticket) {
        if (ticket == null) {
            return "";
        }

        String displayValue = ticketFieldDefinition.getDisplayValue( ticket );
        if (displayValue == null) {
            displayValue = "";
        }
        // Values made only of whitespace become empty and so land in the unset group.
        displayValue = displayValue.trim();
        if (displayValue.length() > 0) {
            //use the first code point to handle supplementary symbols
            return new String(Character.toChars( displayValue.codePointAt( 0 ) )).toUpperCase();
        }
        return displayValue;
    }

    @Override
    public SortGroup getSortGroupForKey(String sortGroupKey) {
        // If we have no key, the ticket has no value for the given ticket field.
        // Create a dedicated sort group for this case with a display of "(unset)".
        if (StringFunctions.isEmpty( sortGroupKey )) {
            // The unset label is uppercased below, just like a letter key.
            sortGroupKey = Tickets.MSG.getMsg( "value.unset" );
        }

        return new SortGroup( sortGroupKey.toUpperCase() );
    }
}
