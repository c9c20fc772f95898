package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * One placeholder that an auto text can hold: its key and its display text.
 */
@JsonData
public class AutoTextPlaceholderEntry
{
    private String key;

    private String value;

    @SuppressWarnings( "unused" )
    private AutoTextPlaceholderEntry()
    {
    }

    /**
     * @param key the placeholder
     * @param value the display text
     */
    public AutoTextPlaceholderEntry( String key, String value )
    {
        this.key = key;
        this.value = value;
    }

    /**
     * @return the display text
     */
    public String getValue()
    {
        return value;
    }
}
