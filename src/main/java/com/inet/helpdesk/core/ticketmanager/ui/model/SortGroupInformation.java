package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import javax.annotation.Nonnull;

/**
 * Base class for a class that produces sort groups for a list of tickets.
 *
 */
@InternalApi
public abstract class SortGroupInformation {

    /**
     * Static instance for {@link SortGroupInformation} that shows no sort groups.
     */
    public final static SortGroupInformation noSortGroups = new SortGroupInformation() {

        @Override
        public boolean supportsSortGroups() {
            return false;
        }

        @Override
        public String getSortGroupKey( TicketVO ticket ) {
            // Callers should check supportsSortGroups first, because both methods here return
            // null.
            return null;
        }

        @Override
        public SortGroup getSortGroupForKey( String sortGroupKey ) {
            return null;
        }
    };

    /**
     * Does the instance support sort groups at all?
     * @return true if sort groups are supported, false otherwise
     */
    public abstract boolean supportsSortGroups();

    /**
     * Get the sort group key for the given ticket.
     * @param ticket The ticket
     * @return The sort group key
     */
    public abstract String getSortGroupKey(@Nonnull TicketVO ticket);

    /**
     * Get the {@link SortGroup} that is responsible for thee provided key
     * @param sortGroupKey the sort group key
     * @return the sort group or null if the key is invalid or not supported.
     */
    public abstract SortGroup getSortGroupForKey(String sortGroupKey);
}
