// Stand-in for the platform's com.inet.lib.list.PairList, written from its callers in this tree.
package com.inet.lib.list;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of pairs; a first value can occur more than once.
 * @param <K> the type of the first values
 * @param <V> the type of the second values
 */
public class PairList<K, V> {

    private final List<Map.Entry<K, V>> pairs = new ArrayList<>();

    /**
     * Adds a pair at the end.
     * @param first the first value
     * @param second the second value
     */
    public void add( K first, V second ) {
        pairs.add( new SimpleImmutableEntry<>( first, second ) );
    }
}
