// Stand-in for the platform's com.inet.remote.gui.shared.model.SuggestedEntry, written from its callers in this tree.
package com.inet.remote.gui.shared.model;

import com.inet.search.SuggestedValue;

/**
 * A search suggestion as the web client receives it in JSON.
 */
public class SuggestedEntry
{
    private final String type;

    private final String key;

    private final String displayName;

    /**
     * @param value the suggestion of the search engine
     */
    public SuggestedEntry( SuggestedValue value )
    {
        this.type = value.getType() == null ? null : value.getType().name();
        this.key = value.getKey();
        this.displayName = value.getDisplayName();
    }
}
