// Stand-in for the platform's com.inet.cache.MemorySize, written from its callers in this tree.
package com.inet.cache;

import java.util.Collection;
import java.util.Map;

/**
 * An object that can tell roughly how many bytes of memory it takes.
 */
public interface MemorySize {

    /**
     * @return the estimated size in bytes
     */
    long getSizeInMemory();

    /**
     * Estimates the memory of a map with its keys and values.
     * @param map the map, can be null
     * @return the estimated size in bytes
     */
    static long getSizeOfMap( Map<?, ?> map ) {
        if( map == null ) {
            return 0;
        }
        long size = 48;
        for( Map.Entry<?, ?> entry : map.entrySet() ) {
            size += 32 + sizeOf( entry.getKey() ) + sizeOf( entry.getValue() );
        }
        return size;
    }

    private static long sizeOf( Object value ) {
        if( value == null ) {
            return 0;
        }
        if( value instanceof MemorySize ) {
            return ((MemorySize)value).getSizeInMemory();
        }
        if( value instanceof CharSequence ) {
            return 40 + 2L * ((CharSequence)value).length();
        }
        if( value instanceof Map ) {
            return getSizeOfMap( (Map<?, ?>)value );
        }
        if( value instanceof Collection ) {
            long size = 40;
            for( Object element : (Collection<?>)value ) {
                size += 8 + sizeOf( element );
            }
            return size;
        }
        if( value instanceof byte[] ) {
            return 16 + ((byte[])value).length;
        }
        return 16;
    }
}
