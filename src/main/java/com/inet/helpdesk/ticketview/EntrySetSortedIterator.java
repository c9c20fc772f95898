/*
 * Flattens the ID sets held as map entry values into one stream of IDs. Entries are visited in the
 * order of the supplied iterator, and each set is copied and sorted ascending, or descending when
 * forward is false. hasNext fetches one ID ahead into next, and next() hands it out and clears it.
 * For example, entries A=[5,2], B=[], C=[9] give 2, 5, 9 going forward.
 */
package com.inet.helpdesk.ticketview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A special iterator useful to iterate the IDs of a map type which are in {@link java.util.Map.Entry#getValue()}.
 */
class EntrySetSortedIterator implements Iterator<Integer> {

    private final Iterator<Map.Entry<Object, Set<Integer>>> entryIt;

    private final boolean forward;

    private Iterator<Integer> nextIds;

    private Integer next;

    EntrySetSortedIterator(Iterator<Map.Entry<Object, Set<Integer>>> entryIt, boolean forward) {
        this.entryIt = entryIt;
        this.forward = forward;
    }

    @Nullable
    private Iterator<Integer> getNextIds() {
        if (nextIds != null && nextIds.hasNext()) {
            return nextIds;
        }
        while (entryIt.hasNext()) {
            Set<Integer> ids = entryIt.next().getValue();
            // Empty sets are skipped, so an entry without IDs adds nothing and does not end the
            // iteration.
            if (ids.size() == 0) {
                continue;
            }
            ArrayList<Integer> list = new ArrayList<>(ids);
            list.sort(forward ? Comparator.naturalOrder() : Comparator.reverseOrder());
            return nextIds = list.iterator();
        }
        // Once every entry is used up the batch is cleared, and further calls keep returning null.
        nextIds = null;
        return null;
    }

    @Override
    public boolean hasNext()
    {
        // A value already in next has not been handed out yet, so hasNext can be called repeatedly
        // without moving forward.
        if (next != null) {
            return true;
        }
        Iterator<Integer> ids = getNextIds();
        if (ids == null) {
            return false;
        }
        next = ids.next();
        return true;
    }

    @Override
    public Integer next()
    {
        if (hasNext()) {
            Integer val = next;
            next = null;
            return val;
        }
        throw new NoSuchElementException();
    }
}
