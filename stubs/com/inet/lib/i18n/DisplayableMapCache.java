// Stand-in for the platform's com.inet.lib.i18n.DisplayableMapCache, written from its callers in this tree.
package com.inet.lib.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.http.servlet.ClientLocale;

/**
 * Maps of key to display name, kept per owner, id and locale as long as the list of items is the same.
 */
public class DisplayableMapCache {

    private static final Map<List<Object>, Object[]> CACHE = new ConcurrentHashMap<>();

    /**
     * The keys of the items with their display names, in the order of the list.
     * @param items the items
     * @param owner the object the map belongs to
     * @param id distinguishes several maps of the same owner
     * @param <K> the type of the keys
     * @return the unmodifiable map
     */
    @SuppressWarnings( "unchecked" )
    public static <K> Map<K, String> getMap( List<? extends DisplayableKey<K>> items, Object owner, int id ) {
        Locale locale = ClientLocale.getThreadLocale();
        List<Object> cacheKey = Arrays.asList( owner, id, locale );
        List<Object> current = new ArrayList<>( items );
        Object[] cached = CACHE.get( cacheKey );
        if( cached != null && cached[0].equals( current ) ) {
            return (Map<K, String>)cached[1];
        }
        Map<K, String> map = new LinkedHashMap<>();
        for( DisplayableKey<K> item : items ) {
            map.put( item.getKey(), item.getDisplayName() );
        }
        map = Collections.unmodifiableMap( map );
        CACHE.put( cacheKey, new Object[] { current, map } );
        return map;
    }
}
