package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data of a ticket that goes into the search index: the ticket and the texts of its rea steps.
 */
public class TicketDataForIndexingVO
{

    private final TicketVO           ticket;

    private final Set<ReaStepTextVO> reaStepTexts;

    /**
     * @param ticket the ticket
     * @param reaStepTexts the step texts to index, copied into a set
     */
    public TicketDataForIndexingVO( @Nonnull TicketVO ticket, @Nonnull Collection<ReaStepTextVO> reaStepTexts )
    {
        this.ticket = ticket;
        // Duplicates by equals collapse, order is lost, and later changes to the caller's
        // collection are not seen.
        this.reaStepTexts = new HashSet<>( reaStepTexts );
    }

    /**
     * @return the ticket
     */
    @Nonnull
    public TicketVO getTicket()
    {
        return ticket;
    }

    /**
     * @return the step texts
     */
    @Nonnull
    public Set<ReaStepTextVO> getReaStepTexts()
    {
        // The internal set itself; changing it changes this data.
        return reaStepTexts;
    }

    /**
     * The data of a ticket before and after a change: no old data for a created ticket, no new data for a
     * deleted one.
     */
    public static class TicketDataForIndexingVOPair
    {

        /**
         * Null for a created ticket.
         */
        private final TicketDataForIndexingVO oldData;

        /**
         * Null for a deleted ticket.
         */
        private final TicketDataForIndexingVO newData;

        /**
         * @param oldData the data before the change, null if the ticket is new
         * @param newData the data after the change, null if the ticket was deleted
         */
        public TicketDataForIndexingVOPair( @Nullable TicketDataForIndexingVO oldData, @Nullable TicketDataForIndexingVO newData )
        {
            // Both may be null; users of the pair must check each side.
            this.oldData = oldData;
            this.newData = newData;
        }

        /**
         * @return the data before the change, null if the ticket is new
         */
        @Nullable
        public TicketDataForIndexingVO getOldData()
        {
            return oldData;
        }

        /**
         * @return the data after the change, null if the ticket was deleted
         */
        @Nullable
        public TicketDataForIndexingVO getNewData()
        {
            return newData;
        }
    }
}
