// Stand-in for the platform's com.inet.search.SearchDataCacheChangeListener, written from its callers in this tree.
package com.inet.search;

import java.util.Map;

/**
 * Told by a search data cache when one of its entries is added, changed or removed.
 *
 * @param <ID> the type of the entry ids
 */
public interface SearchDataCacheChangeListener<ID> {

    /**
     * An entry was added.
     * @param id the id of the entry
     * @param data the entry's values by tag key
     */
    void entryAdded( ID id, Map<String, Object> data );

    /**
     * Some values of an entry changed. Only the keys in the maps are touched: the old values are removed, the new added.
     * @param id the id of the entry
     * @param oldData the values before
     * @param newData the values after
     */
    void entryChanged( ID id, Map<String, Object> oldData, Map<String, Object> newData );

    /**
     * An entry was removed.
     * @param id the id of the entry
     * @param data the entry's last values by tag key
     */
    void entryRemoved( ID id, Map<String, Object> data );
}
