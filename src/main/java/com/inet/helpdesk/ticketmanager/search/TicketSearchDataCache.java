/*
 * Turns tickets into key–value maps for the search index and pushes ticket create, update and
 * delete events to the index listeners. After init sets the DAOs, the field and attribute lookups
 * and the ordered list of search tags, getCacheEntry loads one ticket and wraps it in a TicketMap.
 * The iterator walks all ticket IDs through the uncached DAO and switches getCacheEntry to that
 * DAO until the walk ends. The event methods build old and new maps the same way and forward them
 * to every registered listener. A nested cache keyed by SlaveInfo tracks bundle slaves, and the
 * update and delete handlers keep its listeners in step by comparing against the slave info index.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOWithCache;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.id.GUID;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoType;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link SearchDataCache} implementation for tickets.
 * 
 */
public class TicketSearchDataCache extends AbstractSearchDataCache<Integer> {

    /**
     * DAO given to init; its reads may be served from its cache. It stays null until init runs,
     * and init checks it to refuse a second call.
     */
    private TicketReadDAO readDAO;
    /**
     * The same DAO without its cache when readDAO is a TicketReadDAOWithCache, otherwise the same
     * object as readDAO; full iterations use it.
     */
    private TicketReadDAO readDAOWithoutCache;
    /**
     * Chooses the DAO that getCacheEntry uses; iterator clears it, and it is set again only once
     * that iterator's hasNext returns false.
     */
    private boolean useCachedDAO = true;

    /**
     * Ordered as field tags, then attribute tags, then the four built-in tags, then pluggable
     * tags.
     */
    private List<SearchTag> allSearchTags;

    private List<PluggableTicketSearchTag> pluggableSearchTags;

    private List<SearchTagTicketTags.TicketTag> ticketTags;

    /**
     * Keyed by Field.getKey and passed to every TicketMap.
     */
    private Map<String, TicketAttribute> attributeMap;

    private Map<String, TicketField> fieldMap;

    private SlaveInfoSearchDataCache slaveInfoSearchDataCache;

    /**
     * Initialize the instance. Must be called right after the constructor.
     * 
     * @param readDAO DAO for reading ticket data
     * @param ticketAttributes list of all ticket attributes
     * @param ticketFields list of all ticket fields
     * @param pluggableTicketSearchTags list of pluggable ticket search tags
     * @param ticketTags list of ticket tags
     */
    public void init( TicketReadDAO readDAO,
                      List<TicketAttribute<Object>> ticketAttributes,
                      List<TicketField<Object>> ticketFields,
                      List<PluggableTicketSearchTag<Object>> pluggableTicketSearchTags,
                      List<SearchTagTicketTags.TicketTag> ticketTags) {
        // Arguments are checked before the initialized state, so a second call with a null
        // argument throws IllegalArgumentException, not IllegalStateException.
        if (readDAO == null) {
            throw new IllegalArgumentException("DAO must not be null"); //$NON-NLS-1$
        }
        if (ticketAttributes == null) {
            throw new IllegalArgumentException("list of attributes must not be null"); //$NON-NLS-1$
        }
        if (ticketFields == null) {
            throw new IllegalArgumentException("list of fields must not be null"); //$NON-NLS-1$
        }
        if (pluggableTicketSearchTags == null) {
            throw new IllegalArgumentException("list of pluggable ticket search tags must not be null"); //$NON-NLS-1$
        }
        if (ticketTags == null) {
            throw new IllegalArgumentException("list of ticket tags must not be null"); //$NON-NLS-1$
        }
        if (this.readDAO != null) {
            throw new IllegalStateException("already initialized");
        }

        this.readDAO = readDAO;
        if (readDAO instanceof TicketReadDAOWithCache) {
            readDAOWithoutCache = ((TicketReadDAOWithCache)readDAO).getInstanceWithoutCache();
        } else {
            readDAOWithoutCache = readDAO;
        }
        // Collectors.toMap throws IllegalStateException if two attributes, or two fields, share a
        // key, so keys must be unique within each list.
        attributeMap = Collections.unmodifiableMap(ticketAttributes.stream().collect(Collectors.toMap(Field::getKey,
                                                                                                      Function.identity())));
        fieldMap = Collections.unmodifiableMap(ticketFields.stream().collect(Collectors.toMap(Field::getKey,
                                                                                              Function.identity())));
        // Copies are taken so later changes to the caller's lists do not reach the maps built for
        // the index.
        this.pluggableSearchTags = Collections.unmodifiableList(new ArrayList<>(pluggableTicketSearchTags));
        this.ticketTags = Collections.unmodifiableList(new ArrayList<>(ticketTags));

        // Only attributes and fields that have a search tag contribute a tag; the others stay in
        // the lookup maps.
        List<TicketAttribute<Object>> indexedAttributes = Collections.unmodifiableList(ticketAttributes.stream()
                                                                                                        .filter(f -> f.getSearchTag() != null)
                                                                                                        .collect(Collectors.toList()));

        List<TicketField<Object>> indexedFields = Collections.unmodifiableList(ticketFields.stream()
                                                                                          .filter(f -> f.getSearchTag() != null)
                                                                                          .collect(Collectors.toList()));

        List<SearchTag> tags = indexedFields.stream().map(Field::getSearchTag).collect(Collectors.toList());
        tags.addAll(indexedAttributes.stream().map(Field::getSearchTag).collect(Collectors.toList()));
        tags.add(new SearchTagReaStepText());
        tags.add(new SearchTagWorkflowSlave());
        tags.add(new SearchTagBundleSlave());
        tags.add(new SearchTagTicketTags());

        // Each pluggable tag's value change becomes a single-key change event: for tag key k, old
        // x and new y arrive at listeners as entryChanged(ticketID, {k=x}, {k=y}).
        for (PluggableTicketSearchTag<Object> pst : pluggableTicketSearchTags) {
            tags.add(pst.getSearchTag());
            pst.addValueChangeListener((ticketID, oldValue, newValue) -> {
                String searchTagKey = pst.getSearchTag().getTag();
                Map<String, Object> oldData = Collections.singletonMap(searchTagKey, oldValue);
                Map<String, Object> newData = Collections.singletonMap(searchTagKey, newValue);
                for (SearchDataCacheChangeListener<Integer> listener : getListeners()) {
                    listener.entryChanged(ticketID, oldData, newData);
                }
            });
        }

        allSearchTags = Collections.unmodifiableList(tags);
        // Created last; TicketSearchEngine reads it through getSlaveInfoSearchDataCache.
        slaveInfoSearchDataCache = new SlaveInfoSearchDataCache();
    }

    /**
     * All {@link SearchTag}s used to build the cached {@link Map}s.
     * 
     * @return {@link SearchTag}s.
     */
    List<SearchTag> getSearchTags() {
        return allSearchTags;
    }

    /**
     * Returns null when the ticket can't be loaded. The step text supplier reads from the same DAO
     * chosen for the ticket, so during a full iteration both come from the uncached DAO.
     */
    @Override
    public Map<String, Object> getCacheEntry(@Nonnull Integer ticketID) {
        TicketReadDAO dao = this.useCachedDAO ? this.readDAO : this.readDAOWithoutCache;
        TicketVO ticket = TicketChangeCollector.loadTicketData(dao, ticketID);
        if (ticket == null) {
            return null;
        }
        Supplier<Set<ReaStepTextVO>> reaStepTextsProvider = () -> new HashSet<>(dao.getReaStepTextsForTicket(ticketID.intValue())
                                                                                   .values());
        return toMap(ticket, reaStepTextsProvider);
    }

    /**
     * The ID source comes from the uncached DAO when the iterator is created, and the flag is
     * restored inside hasNext, not in next.
     */
    public Iterator<Integer> iterator() {
        this.useCachedDAO = false;
        return new Iterator<Integer>() {

            private final Iterator<Integer> it = readDAOWithoutCache.getTicketIdIterator();

            @Override
            public boolean hasNext() {
                boolean hasNext = it.hasNext();
                if (!hasNext) {
                    TicketSearchDataCache.this.useCachedDAO = true;
                }
                return hasNext;
            }

            @Override
            public Integer next() {
                return it.next();
            }

        };
    }

    /**
     * Builds the map from the event data instead of reloading the ticket and announces it as a new
     * entry to every listener; slave info is not touched here.
     */
    public void ticketCreated(@Nonnull TicketDataForIndexingVO ticketData) {
        TicketVO ticket = ticketData.getTicket();
        Map<String, Object> data = toMap(ticket, () -> ticketData.getReaStepTexts());
        for (SearchDataCacheChangeListener<Integer> listener : getListeners()) {
            listener.entryAdded(ticket.getID(), data);
        }
    }

    /**
     * Listeners receive the full map of the deleted ticket. If the slave index holds an entry for
     * this ticket, that entry is also removed from the slave index listeners.
     */
    public void ticketDeleted(@Nonnull TicketDataForIndexingVO ticketData) {
        TicketVO ticket = ticketData.getTicket();
        Map<String, Object> data = toMap(ticket, () -> ticketData.getReaStepTexts());
        Integer ticketID = ticket.getID();
        for (SearchDataCacheChangeListener<Integer> listener : getListeners()) {
            listener.entryRemoved(ticketID, data);
        }

        SlaveInfo slave = getOldSlaveInfo(ticketID);
        if (slave != null) {
            data = toSlaveInfoMap(ticketID);
            for (SearchDataCacheChangeListener<SlaveInfo> listener : slaveInfoSearchDataCache.getListeners()) {
                listener.entryRemoved(slave, data);
            }
        }
    }

    /**
     * Is the ticket updated to the data cache and the index.
     * 
     * @param oldTicketData state of the ticked before update
     * @param newTicketData state of the ticked after update
     */
    public void ticketUpdated(@Nonnull TicketDataForIndexingVO oldTicketData, @Nonnull TicketDataForIndexingVO newTicketData) {
        Integer ticketID = oldTicketData.getTicket().getID();
        Map<String, Object> oldData = toMap(oldTicketData);
        Map<String, Object> newData = toMap(newTicketData);
        // The new state's attachment flag decides which attachment value is explicitly removed
        // before the regular change.
        boolean newAttachmentFlagValue = newTicketData.getTicket().hasAttachments();
        for (SearchDataCacheChangeListener<Integer> listener : getListeners()) {
            // Sent first for each listener: a removal of the attachments value that the new flag
            // rules out, followed by the full old-to-new change.
            removeValueOppositeToNewAttachmentFlag(listener, ticketID, newAttachmentFlagValue);
            listener.entryChanged(ticketID, oldData, newData);
        }

        // Slave info is only handled when the ticket is a bundle slave before or after the update;
        // a ticket leaving a bundle yields a null newSlave, so only the old entry is removed.
        if (oldTicketData.getTicket().isSlaveInBundle() || newTicketData.getTicket().isSlaveInBundle()) {
            SlaveInfo newSlave;
            TicketVO ticket = newTicketData.getTicket();
            if (ticket.isSlaveInBundle()) {
                // The SlaveInfo carries the owner of the bundle master, so the master is read with
                // the system reader.
                TicketVO master = TicketManager.getReaderForSystem().getTicket(ticket.getBundleID());
                GUID ownerID = master.getOwnerID();
                newSlave = new SlaveInfo(ticket.getID(), ticket.getBundleID(), ownerID, ticket.getResourceID());
            } else {
                newSlave = null;
            }

            SlaveInfo oldSlave = getOldSlaveInfo(ticketID);
            // Nothing is sent when the computed and indexed slave info are equal, including when
            // both are null; otherwise, for each listener, the old entry is removed before the new
            // one is added.
            if (!Objects.equals(newSlave, oldSlave)) {
                Map<String, Object> data = toSlaveInfoMap(ticketID);
                for (SearchDataCacheChangeListener<SlaveInfo> listener : slaveInfoSearchDataCache.getListeners()) {
                    if (oldSlave != null) {
                        listener.entryRemoved(oldSlave, data);
                    }
                    if (newSlave != null) {
                        listener.entryAdded(newSlave, data);
                    }
                }
            }
        }
    }

    /**
     * Mark ticket as failed indexed for ticket tags.
     * 
     * @param ticketID ID of the ticked
     */
    public void indexTicketTagDeadlineFailed(int ticketID) {
        // The old data is empty and the new data sets only the ticket tag key to 2, so the change
        // adds that one value and removes nothing.
        Map<String, Object> oldData = new HashMap<>();
        Map<String, Object> newData = new HashMap<>();
        newData.put("tickettags", 2);
        for (SearchDataCacheChangeListener<Integer> listener : getListeners()) {
            listener.entryChanged(ticketID, oldData, newData);
        }
    }

    /**
     * Returns null without searching, after asking for a re-index, when the current veto type
     * orders before the ticket manager's; otherwise looks up the slave index entry whose key
     * equals this ticket ID.
     */
    @Nullable
    private static SlaveInfo getOldSlaveInfo(Integer ticketID) {
        VetoType currentType = VetoManager.getInstance().getCurrentType();
        if (currentType != null && currentType.compareTo(TicketManagerVetoPower.TYPE) < 0) {
            TicketManagerVetoPower.requestReIndexing();
            return null;
        }
        SearchCommand command = new SearchCommand(SLAVE_INFO_KEY, SearchCondition.SearchTermOperator.Equals, ticketID);
        Set<SlaveInfo> search = TicketManager.getReader().getSlaveInfoEngine().simpleSearch(command);
        // If several entries match, the first one from the set's iterator is used.
        return search.isEmpty() ? null : search.iterator().next();
    }

    /**
     * Sends a change whose old side holds only the flag value opposite to the new one and whose
     * new side is empty.
     */
    private void removeValueOppositeToNewAttachmentFlag(SearchDataCacheChangeListener<Integer> listener,
                                                        Integer ticketID,
                                                        boolean newAttachmentFlagValue) {
        Map<String, Object> oldData = new HashMap<>();
        oldData.put("attachments", TicketAttributeHasAttachments.valueAsInt(!newAttachmentFlagValue));
        listener.entryChanged(ticketID, oldData, new HashMap<>());
    }

    private Map<String, Object> toMap(TicketDataForIndexingVO ticketData) {
        return toMap(ticketData.getTicket(), () -> ticketData.getReaStepTexts());
    }

    /**
     * Each call builds a new TicketMap from the shared lookups; a supplier is passed instead of a
     * set, so this method itself never reads the step texts.
     */
    @Nonnull
    private Map<String, Object> toMap(TicketVO ticket, Supplier<Set<ReaStepTextVO>> reaStepTextsProvider) {
        return new TicketMap( ticket,
                              reaStepTextsProvider,
                              this.fieldMap,
                              this.attributeMap,
                              this.pluggableSearchTags,
                              this.ticketTags );
    }

    /**
     * Same string as TicketSearchEngine.SLAVE_INFO_KEY, the single tag of the slave info index.
     */
    private static final String SLAVE_INFO_KEY = "aufid"; //$NON-NLS-1$

    private Map<String, Object> toSlaveInfoMap(Integer ticketID) {
        return Collections.singletonMap(SLAVE_INFO_KEY, ticketID);
    }

    SlaveInfoSearchDataCache getSlaveInfoSearchDataCache() {
        return slaveInfoSearchDataCache;
    }

    /**
     * Entries are SlaveInfo objects whose only indexed value is the ticket ID under
     * SLAVE_INFO_KEY; iteration always uses the uncached DAO.
     */
    class SlaveInfoSearchDataCache extends AbstractSearchDataCache<SlaveInfo> {

        @Override
        public Map<String, Object> getCacheEntry(SlaveInfo slave) {
            return Collections.singletonMap(SLAVE_INFO_KEY, slave.getAufID());
        }

        public Iterator<SlaveInfo> iterator() {
            return readDAOWithoutCache.getSlaveInfoIterator();
        }

        /**
         * Redeclared in this nested class so ticketDeleted and ticketUpdated in the enclosing
         * class can reach this cache's listeners.
         */
        @Override
        protected SearchDataCacheChangeListener<SlaveInfo>[] getListeners() {
            return super.getListeners();
        }

    }

}
