package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Class contains the definitions for ticket id entries.
 *
 */
public class TicketIdDefList extends ArrayList<String>
{
    /**
     * Create new instance.
     */
    TicketIdDefList()
    {
    }

    /**
     * Parse entries.
     *
     * @param str string
     * @return array
     */
    public static TicketIdDefList valueOf( String str )
    {
        // Only a JSON array is accepted; null input throws NullPointerException.
        if( str.startsWith( "[" ) )
        {
            return (TicketIdDefList)new Json().fromJson( str, TicketIdDefList.class );
        }
        throw new IllegalArgumentException( "invalid value: " + str );
    }

    /**
     * Convert list to json string
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Written as JSON so that valueOf can read it back.
        new Json().toJson(this, builder);
        return builder.toString();
    }
}
