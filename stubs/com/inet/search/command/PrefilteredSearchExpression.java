// Stand-in for the platform's com.inet.search.command.PrefilteredSearchExpression, written from its callers in this tree.
package com.inet.search.command;

import java.util.Collection;
import java.util.Collections;

/**
 * Matches a given set of ids. Subclasses may compute the ids late in {@link #getIDs()}.
 */
public class PrefilteredSearchExpression implements SearchExpression {

    private final Collection<?> ids;

    /**
     * @param ids the ids to match, null for none
     */
    public PrefilteredSearchExpression( Collection<?> ids ) {
        this.ids = ids;
    }

    /**
     * @return the ids to match
     */
    public Collection<?> getIDs() {
        return ids == null ? Collections.emptyList() : ids;
    }

    /**
     * @return true if no id is matched
     */
    public boolean isEmpty() {
        return ids == null || ids.isEmpty();
    }

    @Override
    public Type getType() {
        return Type.Prefiltered;
    }
}
