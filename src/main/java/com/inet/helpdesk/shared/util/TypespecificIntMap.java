package com.inet.helpdesk.shared.util;

import java.util.ArrayList;
import java.util.List;

import srv.controller.IntObjectHashMap;

/**
 * A map from int keys to values of one type.
 *
 * @param <T> the type of the values
 */
public class TypespecificIntMap<T> extends IntObjectHashMap<T>
{
    /**
     * @return a new list of all values, in no particular order
     */
    public synchronized List<T> getValueList()
    {
        // The keys are read first, then each value by its key, both under this method's lock on
        // the map.
        int[] keys = getAllKeys();
        List<T> values = new ArrayList<>( keys.length );
        for( int key : keys )
        {
            // The list is in key array order, not in insertion order.
            values.add( get( key ) );
        }
        return values;
    }
}
