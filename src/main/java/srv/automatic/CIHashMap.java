/*
 * Maps String keys to int arrays in a chained hash table whose length is always a power of two,
 * starting at 256 slots with a 0.75 load factor. Keys match by mixed hash and String.equals. put
 * replaces or prepends an entry and doubles the table once the count reaches the threshold; clear
 * empties it and shrinks oversized tables to 1024 slots. moveToFirstEntry and nextEntry walk the
 * table through the shared posEntry and posCounter cursor, which getEntryKey and getEntryValues
 * read.
 */
package srv.automatic;

public class CIHashMap
{
    private transient Entry<String>[] table;

    private transient int count;

    private int threshold;

    private float loadFactor;

    /**
     * Iteration cursor: the current entry and its bucket index, set by moveToFirstEntry and
     * advanced by nextEntry.
     */
    Entry<String> posEntry;

    int posCounter;

    private CIHashMap( int initialCapacity, float loadFactor )
    {
        this.loadFactor = loadFactor;
        table = new Entry[initialCapacity];
        threshold = (int)(initialCapacity * loadFactor);
        count = 0;
    }

    public CIHashMap()
    {
        this( 256, 0.75f );
    }

    public int size()
    {
        return count;
    }

    /**
     * Unlinks the first matching entry by fixing either the bucket head or the predecessor's next
     * link; a null or absent key changes nothing.
     */
    public void remove( String key )
    {
        Entry<String>[] tab = table;
        if( key != null )
        {
            int hash = getKeyHashCode( key );
            int index = indexFor( hash, tab.length );
            Entry<String> prev = table[index];
            Entry<String> next;
            for( Entry<String> e = prev; e != null; e = next )
            {
                next = e.next;
                if( (e.hash == hash) && keyEquals( key, e.key ) )
                {
                    count--;
                    if( prev == e )
                    {
                        table[index] = next;
                    }
                    else
                    {
                        prev.next = next;
                    }
                    return;
                }
                prev = e;
            }
        }
    }

    /**
     * Returns the stored array itself, or null when the key is absent; a null key scans bucket 0
     * for an entry whose key is null.
     */
    public int[] get( String key )
    {
        Entry<String>[] tab = table;
        if( key != null )
        {
            int hash = getKeyHashCode( key );
            int index = indexFor( hash, tab.length );
            for( Entry<String> e = tab[index]; e != null; e = e.next )
            {
                if( (e.hash == hash) && keyEquals( key, e.key ) )
                {
                    return e.values;
                }
            }
        }
        else
        {
            for( Entry<String> e = tab[0]; e != null; e = e.next )
            {
                if( e.key == null )
                {
                    return e.values;
                }
            }
        }
        return null;
    }

    private boolean keyEquals( String key1, String key2 )
    {
        if( key1.length() == key2.length() )
        {
            return key1.equals( key2 );
        }
        return false;
    }

    /**
     * Spreads the String hash so that higher bits affect the low bits kept by indexFor; the mixed
     * value is stored in each entry, so rehash never recomputes it.
     */
    private int getKeyHashCode( String key )
    {
        int h = key.hashCode();

        h += ~(h << 9);
        h ^= (h >>> 14);
        h += (h << 4);
        h ^= (h >>> 10);

        return h;
    }

    /**
     * Doubles the capacity, e.g. 256 to 512 with threshold 384, and relinks every entry by its
     * stored hash; entries landing in the same new bucket end up in reverse order.
     */
    private void rehash()
    {
        int oldCapacity = table.length;
        Entry<String>[] oldMap = table;

        int newCapacity = oldCapacity * 2;
        Entry<String>[] newMap = new Entry[newCapacity];
        threshold = (int)(newCapacity * loadFactor);
        table = newMap;

        for( int i = oldCapacity; i-- > 0; )
        {
            for( Entry<String> old = oldMap[i]; old != null; )
            {
                Entry<String> e = old;
                old = old.next;

                int index = indexFor( e.hash, newCapacity );
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * Masking equals hash modulo length only because every table length here is a power of two; a
     * negative hash still gives a non-negative index.
     */
    static int indexFor( int h, int length )
    {
        return h & (length - 1);
    }

    /**
     * An existing key gets its array replaced without changing count. New entries go at the head
     * of the chain, and the check uses the count before incrementing, so with 256 slots and
     * threshold 192 the 193rd distinct key triggers the doubling.
     */
    public void put( String key, int[] values )
    {
        int hash = getKeyHashCode( key );
        int index = indexFor( hash, table.length );
        for( Entry<String> e = table[index]; e != null; e = e.next )
        {
            if( (e.hash == hash) && keyEquals( key, e.key ) )
            {
                e.values = values;
                return;
            }
        }
        table[index] = new Entry<String>( hash, key, values, table[index] );
        if( count++ >= threshold )
        {
            rehash();
        }
    }

    /**
     * Tables over 1024 slots are replaced by a fresh 1024-slot table with threshold 768; smaller
     * tables keep their length and are nulled in place.
     */
    public void clear()
    {
        if( table.length > 1024 )
        {
            int newCapacity = 1024;
            threshold = (int)(newCapacity * loadFactor);
            table = new Entry[newCapacity];
        }
        else
        {
            Entry<String>[] tab = table;
            for( int index = tab.length; --index >= 0; )
            {
                tab[index] = null;
            }
        }
        count = 0;
    }

    public boolean moveToFirstEntry()
    {
        Entry<String>[] tab = table;

        for( int i = 0; i < tab.length; i++ )
        {
            posEntry = tab[i];
            if( posEntry != null )
            {
                posCounter = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a prior moveToFirstEntry that returned true, since posEntry is dereferenced.
     * Follows the chain first, then scans later buckets, and returns false once the last bucket is
     * passed.
     */
    public boolean nextEntry()
    {
        Entry<String>[] tab = table;

        if( posEntry.next != null )
        {
            posEntry = posEntry.next;
        }
        else
        {
            posEntry = null;

            for( int i = posCounter + 1; i < tab.length; i++ )
            {
                posEntry = tab[i];
                if( posEntry != null )
                {
                    posCounter = i;
                    return true;
                }
            }
        }

        return (posEntry != null);
    }

    public String getEntryKey()
    {
        return posEntry.key;
    }

    public int[] getEntryValues()
    {
        return posEntry.values;
    }

    private static class Entry<String>
    {
        int hash;

        String key;

        int[] values;

        Entry<String> next;

        Entry( int hash, String key, int[] values, Entry<String> next )
        {
            this.hash = hash;
            this.key = key;
            this.values = values;
            this.next = next;
        }
    }

    public int capacity()
    {
        return table.length;
    }

    public float loadFactor()
    {
        return loadFactor;
    }
}
