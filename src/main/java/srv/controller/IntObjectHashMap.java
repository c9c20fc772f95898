/*
 * Maps int keys to values in a hash table with chained buckets. String keys are stored under their
 * hashCode, and the string is kept for equality checks. The bucket index is the key masked with
 * the table length, and the table doubles once the entry count reaches the threshold of capacity
 * times load factor. Both key kinds share one table, so an int lookup can find an entry put by a
 * string whose hash code equals that int.
 */
package srv.controller;

import java.util.Arrays;

public class IntObjectHashMap<T>
{
   private transient Entry<T>[] table;
   private transient int count;
   private int threshold;
   private float loadFactor;

   private IntObjectHashMap( int initialCapacity, float loadFactor )
   {
      this.loadFactor = loadFactor;
      table = new Entry[initialCapacity];

      threshold = (int) (initialCapacity * loadFactor);

      count = 0;
   }

   public IntObjectHashMap( int size )
   {
      this( size, 0.75f );
   }

   public IntObjectHashMap()
   {
      this( 8, 0.75f );
   }

   public int size()
   {
      return count;
   }

   /**
    * Removes the first entry in the bucket with this int key, whether it was put by int or by
    * string. A missing key changes nothing.
    */
   public synchronized void remove( int key )
   {
      int i = indexFor( key, table.length );
      Entry<T> prev = table[i];
      Entry<T> e = prev;
      while( e != null )
      {
         Entry<T> next = e.next;
         if( key == e.key )
         {
            count--;
            if( prev == e )
               table[i] = next;
            else
               prev.next = next;
            return;
         }
         prev = e;
         e = next;
      }
   }

   public synchronized T get( String strKey )
   {
      int key = strKey.hashCode();
      Entry<T>[] tab = table;
      int index = indexFor( key, tab.length );
      for( Entry<T> e = tab[index] ; e != null ; e = e.next )
      {
         if( key == e.key && strKey.equals( e.stringKey ) )
            return e.value;
      }
      return null;
   }

   public synchronized T get( int key )
   {
      Entry<T>[] tab = table;
      int index = indexFor( key, tab.length );
      for( Entry<T> e = tab[index] ; e != null ; e = e.next )
      {
         if( key == e.key )
            return e.value;
      }
      return null;
   }

   /**
    * Keeps the low bits of the key: key 13 with length 8 gives 5, and key -3 also gives 5. Every
    * bucket is reachable only when the length is a power of two, as with the default 8 and each
    * doubling.
    */
   static int indexFor( int h, int length )
   {
      return h & (length - 1);
   }

   public synchronized void put( String strKey, T value )
   {
      int key = strKey.hashCode();
      int index = indexFor( key, table.length );
      for( Entry<T> e = table[index] ; e != null ; e = e.next )
      {
         if( key == e.key && strKey.equals( e.stringKey ) )
         {
            e.value = value;
            return;
         }
      }
      Entry<T> ent = new Entry<T>( key, value, table[index] );
      ent.stringKey = strKey;
      table[index] = ent;
      // The count is checked before it is incremented. With capacity 8 the threshold is 6, so the
      // seventh new entry grows the table to 16 buckets with threshold 12.
      if( count++ >= threshold )
         rehash();
   }

   public synchronized void put( int key, T value )
   {
      int index = indexFor( key, table.length );
      for( Entry<T> e = table[index] ; e != null ; e = e.next )
      {
         if( key == e.key )
         {
            e.value = value;
            return;
         }
      }
      table[index] = new Entry<T>( key, value, table[index] );
      if( count++ >= threshold )
         rehash();
   }

   /**
    * Relinks every existing node into a table twice as large instead of copying it, pushing each
    * onto the front of its new bucket. It is called only from the synchronized put methods.
    */
   private void rehash()
   {
      int oldCapacity = table.length;
      Entry<T>[] oldMap = table;
      int newCapacity = oldCapacity * 2;
      Entry<T>[] newMap = new Entry[newCapacity];
      threshold = (int) (newCapacity * loadFactor);
      table = newMap;

      for( int i = oldCapacity ; i-- > 0 ; )
      {
         for( Entry<T> old = oldMap[i] ; old != null ; )
         {
            Entry<T> e = old;
            old = old.next;

            int index = indexFor( e.key, newCapacity );
            e.next = newMap[index];
            newMap[index] = e;
         }
      }
   }

   public int[] getSortetKeys()
   {
      int[] keys = getAllKeys();
      Arrays.sort( keys );
      return keys;
   }

   /**
    * Keys come out in bucket order, not sorted, and entries put by string contribute their hash
    * code.
    */
   public synchronized int[] getAllKeys()
   {
      int[] allKeys = new int[count];
      if( count == 0 )
         return allKeys;

      int writePos = 0;
      for( int i = 0 ; i < table.length ; i++ )
      {
         for( Entry<T> e = table[i] ; e != null ; e = e.next )
         {
            allKeys[writePos++] = e.key;
         }
      }
      return allKeys;
   }

   private static class Entry<T>
   {
      int key;
      String stringKey;
      T value;
      Entry<T> next;

      Entry( int key, T value, Entry<T> next )
      {
         this.key = key;
         this.value = value;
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
