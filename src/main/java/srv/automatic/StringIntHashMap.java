package srv.automatic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from String to int, used for counting names (putCounter) and for name to id lookups. A missing
 * key gives -1. Iteration runs with a cursor: moveToStart, then hasMore moves to the next entry, whose
 * key and value getCurrentKey and getCurrentValue return. Keys are compared as given (case-sensitive).
 */
public class StringIntHashMap
{
    /**
     * Insertion order: the cursor visits keys in the order they were first added, and a put on an
     * existing key keeps its place.
     */
    private final Map<String, Integer> map = new LinkedHashMap<>();

    private Iterator<Map.Entry<String, Integer>> cursor;

    private Map.Entry<String, Integer> current;

    /**
     * @param key the key
     * @return the value of the key, -1 if the key is not in the map
     */
    public int get( String key )
    {
        Integer value = map.get( key );
        // A stored -1 reads the same as a missing key.
        return value == null ? -1 : value.intValue();
    }

    /**
     * Sets the value of a key.
     *
     * @param key the key
     * @param value the value
     */
    public void put( String key, int value )
    {
        map.put( key, Integer.valueOf( value ) );
    }

    /**
     * Counts one more occurrence of the key: a new key starts with 1.
     *
     * @param key the key
     */
    public void putCounter( String key )
    {
        // Adds 1 to the current count, e.g. two calls with the same key give 2.
        map.merge( key, Integer.valueOf( 1 ), Integer::sum );
    }

    /**
     * @return the number of keys
     */
    public int size()
    {
        return map.size();
    }

    /**
     * Sets the cursor before the first entry.
     */
    public void moveToStart()
    {
        cursor = map.entrySet().iterator();
        current = null;
    }

    /**
     * Moves the cursor to the next entry.
     *
     * @return true if there is such an entry, false at the end
     */
    public boolean hasMore()
    {
        // Without a moveToStart, the first call starts at the beginning.
        if( cursor == null )
        {
            moveToStart();
        }
        // Adding a new key after moveToStart makes cursor.next() throw
        // ConcurrentModificationException; call moveToStart again after such a change.
        if( cursor.hasNext() )
        {
            current = cursor.next();
            return true;
        }
        current = null;
        return false;
    }

    /**
     * @return the key of the entry at the cursor
     */
    public String getCurrentKey()
    {
        return current == null ? null : current.getKey();
    }

    /**
     * @return the value of the entry at the cursor, -1 if the cursor is on no entry
     */
    public int getCurrentValue()
    {
        return current == null ? -1 : current.getValue().intValue();
    }
}
