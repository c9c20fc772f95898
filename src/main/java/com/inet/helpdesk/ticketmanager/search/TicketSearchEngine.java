/*
 * Builds and holds two search indexes: one over full ticket maps keyed by ticket ID, and one over
 * bundle slave info keyed by SlaveInfo. init registers every tag from the TicketSearchDataCache,
 * plus an ID matcher and owner and last-editor joins against the user index. It then attaches the
 * cache and its nested slave cache as data sources. The getters make other threads wait until init
 * has published both engines under this object's monitor.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper for the ticket search engine index stuff.
 * <p>
 * Contains an instance of IndexSearchEngine that handles the indexing and searching of tickets.
 * 
 */
public class TicketSearchEngine {

    /**
     * Must match the key that the data cache puts in slave info maps and the tag created in init.
     */
    public static final String SLAVE_INFO_KEY = "aufid"; //$NON-NLS-1$

    private IndexSearchEngine<Integer> searchEngine;
    private TicketSearchDataCache searchDataCache;
    private IndexSearchEngine<SlaveInfo> slaveInfoSearchEngine;

    private String createReindexKey() {
        return HelpDeskReindexKeyGenerator.createReindexKey(false);
    }

    /**
     * Initialize the index.
     * 
     * @param searchDataCache data source for the index
     * @throws IOException if something goes wrong in the index
     */
    @SuppressWarnings("unchecked")
    public void init(TicketSearchDataCache searchDataCache) throws IOException {
        if (searchDataCache == null) {
            throw new IllegalArgumentException("search data cache must not be null");
        }
        if (this.searchDataCache != null) {
            throw new IllegalStateException("search data cache is already set");
        }

        // Both indexes share one reindex key.
        String reindexKey = createReindexKey();
        IndexSearchEngine<Integer> searchEngine = new IndexSearchEngine<>("ticketsearch", //$NON-NLS-1$
                                                                          reindexKey,
                                                                          false,
                                                                          Integer.class,
                                                                          false);

        IndexSearchEngine<SlaveInfo> bunIdSearchEngine = new IndexSearchEngine<>("ticketids", //$NON-NLS-1$
                                                                                 reindexKey,
                                                                                 false,
                                                                                 SlaveInfo.class,
                                                                                 false);
        try {
            this.searchDataCache = searchDataCache;
            // All tags are registered before either engine is given its data.
            for (SearchTag tag : searchDataCache.getSearchTags()) {
                searchEngine.addTag(tag);
            }
            searchEngine.addTag(new TicketIdMatcher(searchEngine));
            // The same four user index fields are joined for both the owner and the last editor.
            List<String> userFields = Arrays.asList(new String[] { "lastname", "firstname", "email", "location" });
            JoinTokenMatcher.addToIndex(searchEngine, "ownerid",
                                        UserManager.getInstance().getSearchEngine(), userFields);
            JoinTokenMatcher.addToIndex(searchEngine, "lasteditorid",
                                        UserManager.getInstance().getSearchEngine(), userFields);

            bunIdSearchEngine.addTag(new SearchTag("aufid", SearchDataType.Integer, false, 0, "aufid", false));

            bunIdSearchEngine.setData(searchDataCache.getSlaveInfoSearchDataCache(), 1);
            searchEngine.setData(searchDataCache, 4);
        } finally {
            // Runs even when setup throws, so waiting getters are always released; in that case
            // the published engines may lack some tags or data.
            synchronized (this) {
                slaveInfoSearchEngine = bunIdSearchEngine;
                this.searchEngine = searchEngine;
                notifyAll();
            }
        }
    }

    private void waitOnInit() {
        synchronized (this) {
            // Loops because wait can return on timeout or spuriously; the 5 second timeout bounds
            // each wait, not the total time.
            while (searchEngine == null) {
                try {
                    wait(5000);
                } catch (InterruptedException ex) {
                    // Interruption is rethrown through ErrorCode.throwAny, which ends the wait.
                    ErrorCode.throwAny(ex);
                }
            }
        }
    }

    /**
     * The index.
     * 
     * @return ticket search index
     */
    public IndexSearchEngine<Integer> getSearchEngine() {
        // Reads the field without locking first; only a null value leads into the blocking wait.
        if (searchEngine == null) {
            waitOnInit();
        }
        return this.searchEngine;
    }

    /**
     * The slave info index.
     * 
     * @return slave info search index
     */
    public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine() {
        if (slaveInfoSearchEngine == null) {
            waitOnInit();
        }
        return this.slaveInfoSearchEngine;
    }

    /**
     * Does the index have an Tag wiht this name
     * 
     * @param id the Tag id
     * @return true if Tag exists
     */
    public boolean hasTag(String id) {
        // Blocks until init has published the engine.
        return getSearchEngine().getTag(id) != null;
    }
}
