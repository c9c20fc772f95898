/*
 * Returns main-engine IDs in the sort order of a joined column in the sub engine. The sub column
 * is walked in sorted order, and each step yields a set of sub GUIDs. An IN search on mainColumn
 * then finds the main IDs that reference them, and these are sorted by ID. Only IDs in mainIds are
 * returned, and each hasNext fetches one of them ahead.
 */
package com.inet.helpdesk.ticketview;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A iterator to iterate the main columns of a join search. The iterator do
 * iterate all main column IDs of an {@link IndexSearchEngine<Integer>}
 * where there is at least one id in the sub {@link IndexSearchEngine<GUID>}
 * with the join reference column value.
 */
class JoinIndexIterator implements Iterator<Integer> {

    private final Set<Integer> mainIds;

    private final IndexSearchEngine<Integer> mainEngine;

    private final String mainColumn;

    private final boolean forward;

    private final Iterator<Set<GUID>> subIterator;

    private Iterator<Integer> nextIds;

    private Integer next;

    JoinIndexIterator(Set<Integer> mainIds, IndexSearchEngine<Integer> mainEngine, String mainColumn, IndexSearchEngine<GUID> subEngine, String subColumn, boolean forward) {
        this.mainIds = mainIds;
        this.mainEngine = mainEngine;
        this.mainColumn = mainColumn;
        this.forward = forward;
        SearchTag tag = subEngine.getTag(subColumn);
        switch (tag.getDataType()) {
            // First handle the map fields as a special case
            case IntegerMap:
            case StringMap:
                // Map columns are sorted by their mapped display text instead of by stored value.
                Map<Object, String> mapData = (Map)tag.getMapData();
                ArrayList<Map.Entry<Object, String>> entries = new ArrayList<>(mapData.entrySet());
                // The text is compared without regard to case, with nulls first; reversing the
                // comparator puts nulls last. For example, {1="beta", 2="Alpha", 3=null} runs 3,
                // 2, 1 forward and 1, 2, 3 backward.
                Comparator<Map.Entry<Object, String>> comp = Comparator.comparing(Map.Entry::getValue, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                if (!forward) {
                    comp = Collections.<Map.Entry<Object, String>>reverseOrder(comp);
                }
                entries.sort(comp);
                subIterator = new Iterator<Set<GUID>>() {

                    private Iterator<Map.Entry<Object, String>> it = entries.iterator();

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Set<GUID> next() {
                        Map.Entry<Object, String> entry = it.next();
                        // execute a equal search on not mapped value
                        return subEngine.simpleSearch(new SearchCommand(subColumn, SearchCondition.SearchTermOperator.Equals, entry.getKey()));
                    }
                };
                break;
            default:
                subIterator = new Iterator<Set<GUID>>() {

                    private Iterator<GUID> it = subEngine.createIdsIterator(tag, forward);

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Set<GUID> next() {
                        // Other column types come from the engine's own sorted ID iterator, one
                        // GUID per step.
                        return Collections.singleton(it.next());
                    }
                };
                break;
        }
    }

    @Nullable
    private Iterator<Integer> getNextIds() {
        if (nextIds != null && nextIds.hasNext()) {
            return nextIds;
        }
        while (subIterator.hasNext()) {
            Set<GUID> guid = subIterator.next();
            // One IN search gives every main row whose join column points at any GUID of the
            // current group.
            SearchCommand command = new SearchCommand(mainColumn, SearchCondition.SearchTermOperator.IN, guid);
            Set<Integer> ids = mainEngine.simpleSearch(command);
            // A group that no main row references is skipped, and the next group is tried.
            if (ids.size() == 0) {
                continue;
            }
            ArrayList<Integer> list = new ArrayList<>(ids);
            // IDs that share one sub group are ordered by their own number, in the same direction.
            list.sort(forward ? Comparator.naturalOrder() : Comparator.reverseOrder());
            return nextIds = list.iterator();
        }
        nextIds = null;
        return null;
    }

    @Override
    public boolean hasNext() {
        if (next != null) {
            return true;
        }
        // Batches are fetched until one holds an ID that is in mainIds, or until the sub iterator
        // runs out and hasNext returns false.
        do {
            Iterator<Integer> ids = getNextIds();
            if (ids == null) {
                return false;
            }
            // filter only these ids which are in mainIds
            while (ids.hasNext()) {
                Integer nextVal = ids.next();
                if (mainIds.contains(nextVal)) {
                    next = nextVal;
                    return true;
                }
            }
        } while (true);
    }

    @Override
    public Integer next() {
        if (hasNext()) {
            Integer val = next;
            next = null;
            return val;
        }
        throw new NoSuchElementException();
    }
}
