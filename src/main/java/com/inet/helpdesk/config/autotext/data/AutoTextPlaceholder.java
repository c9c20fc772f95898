package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Contains all available Placeholders
 *
 */
@JsonData
public class AutoTextPlaceholder
{

    private String value;

    private ArrayList<AutoTextPlaceholderEntry> entries;

    @SuppressWarnings( "unused" )
    private AutoTextPlaceholder()
    {
    }

    /**
     * New {@link AutoTextPlaceholder}
     *
     * @param value {@link String}
     */
    public AutoTextPlaceholder( String value )
    {
        this.value = value;

    }

    /**
     * Add a new Placeholder to the current value
     *
     * @param key {@link String}
     * @param value {@link String}
     */
    public void addEntry( String key, String value )
    {
        // The list is created on the first addEntry call, so a placeholder that never got an entry
        // keeps entries null.
        if(entries == null)
        {
            entries = new ArrayList<>();
        }

        entries.add( new AutoTextPlaceholderEntry( key, value ) );

    }

    /**
     * Sort the entries
     */
    public void sort()
    {
        // Calling sort before any addEntry throws a NullPointerException, because entries is still
        // null at that point.
        entries.sort( new Comparator<AutoTextPlaceholderEntry>()
        {
            @Override
            public int compare( AutoTextPlaceholderEntry o1, AutoTextPlaceholderEntry o2 )
            {
                // Sorting ignores case, so "b" sorts before "C"; a null value on either entry
                // throws a NullPointerException.
                return o1.getValue().compareToIgnoreCase( o2.getValue() );
            }
        } );
    }
}
