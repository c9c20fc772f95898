// Stand-in for the platform's com.inet.search.index.TagIndex, written from its callers in this tree.
package com.inet.search.index;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

/**
 * The index of one {@link SearchTag}: its sorted keys (tokens or normalized values) with the ids that have them, and
 * the raw value of every id. Not thread-safe; the engine guards it.
 *
 * @param <ID> the type of the ids
 */
public class TagIndex<ID> {

    /**
     * What an iterator over the index returns.
     */
    public enum IteratorType {
        /** the ids, in the order of their keys */
        ID,
        /** the distinct keys */
        VALUES
    }

    /** Token types handed to the tokenizers for the indexed values: 1 the values themselves, 2 their readable forms. */
    static final int TOKEN_TYPES = 3;

    /** Token type handed to the tokenizers for a searched term: the term itself. */
    static final int TERM_TYPE = 1;

    private final SearchTag tag;

    private final TreeMap<Comparable<Object>, Set<ID>> keys = new TreeMap<>();

    private final HashMap<ID, Set<Comparable<Object>>> keysOfId = new HashMap<>();

    private final HashMap<ID, Object> values = new HashMap<>();

    TagIndex( SearchTag tag ) {
        this.tag = tag;
    }

    SearchTag getSearchTag() {
        return tag;
    }

    /**
     * Adds the value of an id.
     */
    void add( ID id, Object value ) {
        if( value == null ) {
            return;
        }
        Set<Comparable<Object>> newKeys = keysOf( value, TOKEN_TYPES );
        if( newKeys.isEmpty() ) {
            return;
        }
        Object old = values.get( id );
        values.put( id, old == null ? value : merge( old, value ) );
        Set<Comparable<Object>> ownKeys = keysOfId.computeIfAbsent( id, k -> new HashSet<>() );
        for( Comparable<Object> key : newKeys ) {
            ownKeys.add( key );
            keys.computeIfAbsent( key, k -> new HashSet<>() ).add( id );
        }
    }

    /**
     * Removes the given value of an id; a null value removes all values of the id.
     */
    void remove( ID id, Object value ) {
        Set<Comparable<Object>> ownKeys = keysOfId.get( id );
        if( ownKeys == null ) {
            return;
        }
        Set<Comparable<Object>> removed = value == null ? new HashSet<>( ownKeys ) : keysOf( value, TOKEN_TYPES );
        for( Comparable<Object> key : removed ) {
            if( ownKeys.remove( key ) ) {
                Set<ID> ids = keys.get( key );
                if( ids != null ) {
                    ids.remove( id );
                    if( ids.isEmpty() ) {
                        keys.remove( key );
                    }
                }
            }
        }
        if( ownKeys.isEmpty() || value == null ) {
            keysOfId.remove( id );
            values.remove( id );
        } else if( value.equals( values.get( id ) ) ) {
            values.remove( id );
        }
    }

    private static Object merge( Object old, Object value ) {
        if( old.equals( value ) ) {
            return old;
        }
        List<Object> list = new ArrayList<>();
        addAllTo( list, old );
        addAllTo( list, value );
        return list;
    }

    private static void addAllTo( List<Object> list, Object value ) {
        if( value instanceof Collection ) {
            list.addAll( (Collection<?>)value );
        } else {
            list.add( value );
        }
    }

    /**
     * The index keys of a value (an indexed value: TOKEN_TYPES, a searched term: TERM_TYPE): the tokens of the tag's
     * tokenizer, else the normalized value(s).
     */
    Set<Comparable<Object>> keysOf( Object value, int type ) {
        Set<Comparable<Object>> result = new LinkedHashSet<>();
        if( value == null ) {
            return result;
        }
        SearchTokenizer tokenizer = tag.getTokenizer();
        if( tokenizer != null ) {
            for( String token : tokenizer.tokens( value, type ) ) {
                Comparable<Object> key = normalize( token );
                if( key != null ) {
                    result.add( key );
                }
            }
            return result;
        }
        for( Object single : elements( value ) ) {
            Comparable<Object> key = normalize( single );
            if( key != null ) {
                result.add( key );
            }
        }
        return result;
    }

    /**
     * The single values of a collection, array or map (its keys), or the value itself.
     */
    static List<Object> elements( Object value ) {
        List<Object> list = new ArrayList<>();
        if( value instanceof Collection ) {
            list.addAll( (Collection<?>)value );
        } else if( value instanceof Map ) {
            list.addAll( ((Map<?, ?>)value).keySet() );
        } else if( value != null && value.getClass().isArray() ) {
            for( int i = 0; i < Array.getLength( value ); i++ ) {
                list.add( Array.get( value, i ) );
            }
        } else if( value != null ) {
            list.add( value );
        }
        return list;
    }

    /**
     * Whether the keys of this tag are numbers (Long).
     */
    boolean isNumeric() {
        SearchDataType type = tag.getDataType();
        return tag.getTokenizer() == null && (type == SearchDataType.Integer || type == SearchDataType.Date || type == SearchDataType.IntegerMap);
    }

    /**
     * The index key of a single value: Long for numeric tags, else the text (lower case unless the tag is case
     * sensitive). Null if the value has no key here (empty, or not a number for a numeric tag).
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    Comparable<Object> normalize( Object value ) {
        if( value == null ) {
            return null;
        }
        if( isNumeric() ) {
            if( value instanceof Date ) {
                return (Comparable)Long.valueOf( ((Date)value).getTime() );
            }
            if( value instanceof Number ) {
                return (Comparable)Long.valueOf( ((Number)value).longValue() );
            }
            if( value instanceof Boolean ) {
                return (Comparable)Long.valueOf( ((Boolean)value).booleanValue() ? 1 : 0 );
            }
            String text = value.toString().trim();
            try {
                if( tag.getDataType() == SearchDataType.Date && text.matches( "\\d+[dwm]" ) ) {
                    // a period back from now, e.g. 14d, 2w or 1m (see TextSearchCommandBuilder)
                    Calendar time = Calendar.getInstance();
                    int unit = new int[] { Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH }["dwm".indexOf( text.charAt( text.length() - 1 ) )];
                    time.add( unit, -Integer.parseInt( text.substring( 0, text.length() - 1 ) ) );
                    return (Comparable)Long.valueOf( time.getTimeInMillis() );
                }
                return (Comparable)Long.valueOf( text );
            } catch( NumberFormatException e ) {
                return null;
            }
        }
        String text = value.toString();
        if( text.isEmpty() ) {
            return null;
        }
        return (Comparable)(tag.isCaseSensitive() ? text : text.toLowerCase( Locale.ROOT ));
    }

    /** @return the ids that have at least one key */
    Set<ID> ids() {
        return keysOfId.keySet();
    }

    /** @return all keys with their ids, sorted */
    NavigableMap<Comparable<Object>, Set<ID>> keys() {
        return keys;
    }

    /** @return the ids that have the key */
    Set<ID> idsOf( Comparable<Object> key ) {
        Set<ID> ids = key == null ? null : keys.get( key );
        return ids == null ? Collections.emptySet() : ids;
    }

    /** @return the raw value of an id */
    Object valueOf( ID id ) {
        return values.get( id );
    }

    /** @return the keys of an id */
    Set<Comparable<Object>> keysOfId( ID id ) {
        Set<Comparable<Object>> set = keysOfId.get( id );
        return set == null ? Collections.emptySet() : set;
    }

    /** @return the number of ids with a value */
    int size() {
        return keysOfId.size();
    }

    /**
     * A copy of the keys or ids in key order, so that it can be iterated outside the engine's lock.
     */
    @SuppressWarnings( "unchecked" )
    <T> Iterator<T> snapshot( boolean forward, IteratorType type ) {
        NavigableMap<Comparable<Object>, Set<ID>> map = forward ? keys : keys.descendingMap();
        List<Object> list = new ArrayList<>();
        if( type == IteratorType.VALUES ) {
            list.addAll( map.keySet() );
        } else {
            Set<ID> seen = new LinkedHashSet<>();
            for( Set<ID> ids : map.values() ) {
                seen.addAll( ids );
            }
            list.addAll( seen );
        }
        return (Iterator<T>)list.iterator();
    }
}
