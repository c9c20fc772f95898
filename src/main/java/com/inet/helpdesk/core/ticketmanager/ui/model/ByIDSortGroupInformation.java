package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.function.Function;

/**
 * A {@link SortGroupInformation} implementation that creates a single sort group display for a {@link TicketVO}
 *
 */
@InternalApi
public class ByIDSortGroupInformation extends SortGroupInformation {

    private String ticketField;
    private Function<String, SortGroup> sortGroupFactory;

    /**
     * Creates a new instance for the provided ticket field key.
     *
     * @param ticketField The field definition to use to get the display value
     * @param sortGroupFactory The {@link Function} that produces a {@link SortGroup} for a given key
     */
    public ByIDSortGroupInformation(String ticketField, Function<String, SortGroup> sortGroupFactory) {
        this.ticketField = ticketField;
        this.sortGroupFactory = sortGroupFactory;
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

        Object ticketValue = ticket.getForKey( ticketField );
        if (ticketValue == null) {
            // the ticket does not have a value
            return "";
        }

        // use it for its ID
        return ticketValue.toString();
    }

    @Override
    public SortGroup getSortGroupForKey(String sortGroupKey) {
        // The factory receives empty keys for tickets without a value and must handle them.
        return sortGroupFactory.apply(sortGroupKey);
    }
}
