package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Utility class to collect all necessary data of changed tickets
 * for indexing and event creation.
 */
public class TicketChangeCollector
{
    private final TicketReadDAO readDAO;
    private final boolean withAllStepTexts;

    /**
     * Ordered list with no duplicates. The result lists follow this order, and membership here is
     * required before any rea-step can be marked.
     */
    private final List<Integer> changedTicketIDs;

    private final Map<Integer, TicketVO> ticketsBefore = new HashMap<>();
    /**
     * A null value means every step of the ticket may be affected. A missing key means no step was
     * marked.
     */
    private final Map<Integer, Set<Integer>> stepsAffectedByChangePerTicket = new HashMap<>();
    private final Map<Integer, Collection<ReaStepTextVO>> stepTextsBefore = new HashMap<>();
    /**
     * Set once texts for the whole ticket were taken before a step update; the after-snapshot then
     * also reads every text of the ticket.
     */
    private final Map<Integer, Boolean> ticketHasReaStepUpdate = new HashMap<>();

    private TicketChangeCollector(TicketReadDAO readDAO, TicketVO ticket, boolean withAllStepTexts ) {
        if (readDAO == null) {
            throw new IllegalArgumentException("readDAO must not be null");
        }

        this.readDAO = readDAO;
        this.withAllStepTexts = withAllStepTexts;
        changedTicketIDs = new ArrayList<>();

        if( ticket != null) {
            // The initial ticket is snapshotted right away, so this constructor must run before
            // the change is made.
            collectChangedTicket(ticket.getID());
        }
    }

    /**
     * Start a new TicketChangeCollector with the ticket that will be changed.
     * @param readDAO the data access object for tickets, must not be null
     * @param ticket the ticket that will be changed, must not be null
     * @param withAllStepTexts initialize the step texts for all steps or only used texts (depending on the expected usage of the texts)
     * @return The started collector, never null.
     * @throws IllegalArgumentException if the ticket is null
     */
    public static TicketChangeCollector start(TicketReadDAO readDAO, TicketVO ticket, boolean withAllStepTexts ) {
        if (ticket == null) {
            throw new IllegalArgumentException("ticket must not be null");
        }
        return new TicketChangeCollector(readDAO, ticket, withAllStepTexts);
    }

    /**
     * Start a new TicketChangeCollector without an initial ticket.
     * @param readDAO the data access object for tickets, must not be null
     * @param withAllStepTexts initialize the step texts for all steps or only used texts (depending on the expected usage of the texts)
     * @return The started collector, never null.
     */
    public static TicketChangeCollector start(TicketReadDAO readDAO, boolean withAllStepTexts ) {
        return new TicketChangeCollector(readDAO, null, withAllStepTexts);
    }

    /**
     * Call before each ticket will be changed to persist all relevant data before the change.
     * If Ticket is already marked, no updated data will be marked (because it is done the first time)
     * @param ticketID the ticket that will be changed. If this ticket is part of a bundle then all tickets of the bundle will be collected.
     */
    public void collectChangedTicket(int ticketID) {
        if (changedTicketIDs.contains(ticketID)) {
            return;
        }

        // Any ticket in a bundle pulls in every ticket of that bundle, because a change to one may
        // change what the others show.
        TicketVOSingle ticket = readDAO.getTicket(ticketID);
        List<Integer> newIds;
        if (ticket.isUnbundled()) {
            newIds = Collections.singletonList(ticket.getID());
        } else {
            newIds = readDAO.getTicketIDsForBundleID(ticket.getBundleID());
        }

        for (Integer newID : newIds) {
            // A bundle member may already have been collected on its own, so its earlier snapshot
            // is kept and not overwritten.
            if (changedTicketIDs.contains(newID)) {
                continue;
            }

            changedTicketIDs.add(newID);
            // Before the change, step texts are read only when all texts are wanted; affected-step
            // texts are read only afterwards.
            collectData(newID, ticketsBefore, stepTextsBefore, false);
        }
    }

    /**
     * Call to inform the instance that a ticket is modified or inserted but there exists
     * no way to get the state before the modification.
     *
     * You must call this method for insert operations after the insert operation
     * but before {@link #collectChanges()}.
     * @param ticketID the id of the ticket.
     */
    public void collectNewCreatedTicket(int ticketID) {
        if (changedTicketIDs.contains(ticketID)) {
            return;
        }

        // No before-snapshot is taken, so the ticket later shows up with a null "before" side, as
        // an insert.
        changedTicketIDs.add(ticketID);
    }

    /**
     * Marks the rea-step as affected by the change, so that its text is collected after the change.
     * @param ticketID the ticket where the rea step will be added to.
     * @param stepID the ID of the rea step that will be added
     */
    public void markAddedReaStep(int ticketID, int stepID) {
        markAffectedReaStep(ticketID, stepID);
    }

    /**
     * Call before this rea-step will be changed to persist all relevant data before the update.
     * @param ticketID the ticket of the rea step
     * @param stepID the ID of the rea step that will be changed
     */
    public void markUpdatedReaStep(int ticketID, int stepID) {
        markAffectedReaStep(ticketID, stepID);

        // When all step texts are collected anyway, the before-snapshot already holds every text.
        if (withAllStepTexts) {
            return;
        }

        // Only the first update for each ticket snapshots its texts, so that the state reflects
        // the time before any step changes.
        if (!ticketHasReaStepUpdate.getOrDefault(ticketID, false)) {
            // remember all rea step texts of the ticket before the update
            ticketHasReaStepUpdate.put(ticketID, Boolean.TRUE);

            Collection<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTextsForTicket(ticketID).values();
            stepTextsBefore.put(ticketID, reaStepTexts);
        }
    }

    private void markAffectedReaStep(int ticketID, int stepID) {
        if (!changedTicketIDs.contains(ticketID)) {
            logThatCollectorIsCalledWithIdOfUnmarkedTicket(ticketID);
            return;
        }

        // A null value here means "all steps affected". containsKey keeps that null from being
        // replaced by an empty set.
        if (!stepsAffectedByChangePerTicket.containsKey(ticketID)) {
            stepsAffectedByChangePerTicket.put(ticketID, new HashSet<>());
        }
        Set<Integer> affectedStepIDs = stepsAffectedByChangePerTicket.get(ticketID); // affectedStepIDs can be null if all steps are affected
        if (affectedStepIDs != null) {
            stepsAffectedByChangePerTicket.get(ticketID).add(stepID);
        }
    }

    /**
     * Call to mark that every rea-step may be affected by the change.
     * @param ticketID the ID of the ticket for which all rea steps may be affected.
     */
    public void markThatAllReaStepsMayBeAffected(int ticketID) {
        if (!changedTicketIDs.contains(ticketID)) {
            logThatCollectorIsCalledWithIdOfUnmarkedTicket(ticketID);
            return;
        }
        stepsAffectedByChangePerTicket.put(ticketID, null);
    }

    private void logThatCollectorIsCalledWithIdOfUnmarkedTicket(int ticketID) {
        HDLogger.debug(new Throwable(String.format("TicketChangeCollector is called with ID of ticket that was not marked beforehand as \"changed\": TicketID = \"%d\"", ticketID)));
    }

    /**
     * Collect all relevant data after changes
     * and packs all together with the data from before the changes.
     * <p>
     * The result lists are filled in the order in which the tickets were collected.
     * @return a collection of pair objects from before time and from after time.
     */
    public TicketChangeCollectorResult collectChanges() {
        Map<Integer, TicketVO> ticketsAfter = new HashMap<>();
        Map<Integer, Collection<ReaStepTextVO>> stepTextsAfter = new HashMap<>();
        collectData(changedTicketIDs, ticketsAfter, stepTextsAfter);

        List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing = new ArrayList<>();
        List<ChangedTicketVO> dataForEvent = new ArrayList<>();

        // Step IDs are passed to events only for a single changed ticket. With several tickets the
        // IDs are null, which downstream is the same as "all steps may be affected".
        boolean includeAffectedStepIDs = changedTicketIDs.size() == 1;

        for (Integer ticketID : changedTicketIDs) {
            TicketVO ticketBefore = ticketsBefore.get(ticketID);
            TicketVO ticketAfter = ticketsAfter.get(ticketID);

            // Tickets that are missing both before and after, such as one inserted and deleted
            // again, are left out.
            if (ticketBefore == null && ticketAfter == null) {
                continue;
            }

            // A ticket with no collected texts gets an empty set, never null.
            TicketDataForIndexingVO dataBefore = ticketBefore == null ? null : new TicketDataForIndexingVO(ticketBefore, stepTextsBefore.getOrDefault(ticketID, Collections.emptySet()));
            TicketDataForIndexingVO dataAfter = ticketAfter == null ? null : new TicketDataForIndexingVO(ticketAfter, stepTextsAfter.getOrDefault(ticketID, Collections.emptySet()));
            TicketDataForIndexingVO.TicketDataForIndexingVOPair pair = new TicketDataForIndexingVO.TicketDataForIndexingVOPair(dataBefore, dataAfter);
            dataForIndexing.add(pair);

            Set<Integer> stepIDs = null;
            if (includeAffectedStepIDs) {
                if (stepsAffectedByChangePerTicket.containsKey(ticketID)) {
                    stepIDs = stepsAffectedByChangePerTicket.get(ticketID);
                } else {
                    // If no step was marked, the result is an empty set and not null, since null
                    // stands for "all steps".
                    stepIDs = Collections.emptySet();
                }
            }

            ChangedTicketVO changedTicket = new ChangedTicketVO(ticketBefore, ticketAfter, stepIDs);

            dataForEvent.add(changedTicket);
        }

        return new TicketChangeCollectorResult(dataForIndexing, dataForEvent);
    }

    private void collectData(List<Integer> ticketIDs, Map<Integer, TicketVO> ticketMap, Map<Integer, Collection<ReaStepTextVO>> stepTextMap) {
        for( int ticketID : ticketIDs ) {
            collectData(ticketID, ticketMap, stepTextMap, true);
        }
    }

    private void collectData(int ticketID, Map<Integer, TicketVO> ticketMap, Map<Integer, Collection<ReaStepTextVO>> stepTextMap, boolean includeAffectedReaStepTexts) {
        TicketVO ticket = loadTicketData(readDAO, ticketID);
        ticketMap.put(ticketID, ticket);

        // Texts are read per step only for the after-snapshot, and only when neither all texts are
        // wanted nor a step update already took full texts. With the "all steps" marker (null) no
        // texts are read at all.
        if (!withAllStepTexts && !ticketHasReaStepUpdate.getOrDefault(ticketID, false)) {
            if (includeAffectedReaStepTexts) {
                Set<Integer> stepIDs = stepsAffectedByChangePerTicket.get(ticketID);
                if (stepIDs != null) {
                    List<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTexts(new ArrayList<>(stepIDs));
                    stepTextMap.put(ticketID, reaStepTexts);
                }
            }
        } else {
            Collection<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTextsForTicket(ticketID).values();
            stepTextMap.put(ticketID, reaStepTexts);
        }
    }

    public static TicketVO loadTicketData(TicketReadDAO readDAO, int ticketID) {
        TicketVOSingle ticket = readDAO.getTicket(ticketID);
        // A slave ticket is shown merged with its bundle master. If the master is missing the
        // result is null, and the caller treats the ticket as absent.
        if( ticket != null && ticket.isSlaveInBundle() ) {
            TicketVOSingle master = readDAO.getTicket(ticket.getBundleID());
            if( master == null ) {
                return null;
            }
            return TicketVOSlaveForEnduser.create(ticket, master);
        }

        return ticket;
    }

    /**
     * Transport object for the result of the {@link TicketChangeCollector#collectChanges()}.
     */
    public static class TicketChangeCollectorResult
    {
        private List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing;
        private List<ChangedTicketVO> dataForEvent;

        /**
         * Constructor.
         *
         * @param dataForIndexing The ticket data used for indexing.
         * @param dataForEvent    The ticket data used for event creation.
         */
        public TicketChangeCollectorResult( @Nonnull List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing, @Nonnull List<ChangedTicketVO> dataForEvent )
        {
            this.dataForIndexing = dataForIndexing;
            this.dataForEvent = dataForEvent;
        }

        public List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> getDataForIndexing()
        {
            return dataForIndexing;
        }

        /**
         * @return A list of {@link ChangedTicketVO} objects with the ticket data used for event creation.
         */
        public List<ChangedTicketVO> getDataForEvent()
        {
            return dataForEvent;
        }

    }

}
