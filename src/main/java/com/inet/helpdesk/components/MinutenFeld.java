/*
 * Format that turns a minute count into "HH:MM h" text and parses such text, or a bare number,
 * back into an Integer minute count. format appends nothing for non-numbers and for values of zero
 * or less, and parseObject returns null for empty or unparsable input. Hours are not wrapped at
 * 24, so long durations keep growing in the hour part.
 */
package com.inet.helpdesk.components;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format-Klasse für Minuten.
 * <p>
 * <i>1</i> --&gt; <i>"00:01 h"</i><br>
 * <i>99</i> --&gt; <i>"01:39 h"</i><br>
 * <i>1851</i> --&gt; <i>"30:51 h"</i><br>
 */
public class MinutenFeld extends Format
{

    private static final long serialVersionUID = 1L;

    /**
     * Einheit
     */
    public static final String EINHEIT = " h";


    /**
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
    {
        // Zero and negative values append nothing, so 0 formats as an empty string rather than
        // "00:00 h"; fractional values are truncated by intValue.
        if( obj instanceof Number && ((Number)obj).intValue() > 0 )
        {
            int stunden = ((Number)obj).intValue() / 60;
            int minuten = ((Number)obj).intValue() % 60;

            // Hours are padded to at least two digits only; 6000 minutes prints as "100:00 h".
            if( stunden < 10 )
            {
                toAppendTo.append( '0' );
            }
            toAppendTo.append( stunden ).append( ':' );
            if( minuten < 10 )
            {
                toAppendTo.append( '0' );
            }
            toAppendTo.append( minuten ).append( EINHEIT );
        }
        return toAppendTo;
    }


    /**
     * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public Object parseObject( String source, ParsePosition pos )
    {
        Integer min = null;
        // Any parse error, such as "ab:cd", is swallowed by the catch below and leaves the result
        // null.
        try
        {
            // The " h" suffix is optional when parsing.
            if( source.endsWith( EINHEIT ) )
            {
                source = source.substring( 0, source.length() - EINHEIT.length() );
            }
            // hat Zeitformat?
            int index = source.indexOf( ':' );
            if( index > -1 )
            {
                int stunde = 0;
                int minute = 0;
                // An empty side of the colon counts as zero, so ":30" gives 30 and "2:" gives 120.
                if( index > 0 )
                {
                    stunde = Integer.parseInt( source.substring( 0, index ) );
                }
                if( index < source.length() - 1 )
                {
                    minute = Integer.parseInt( source.substring( index + 1 ) );
                }

                // Negative hours and negative minutes are clamped to zero, so "-1:30" gives 30;
                // minutes above 59 are kept, so "1:75" gives 135.
                if( stunde > 0 )
                {
                    stunde *= 60;
                }
                else
                {
                    stunde = 0;
                }
                if( minute < 0 )
                {
                    minute = 0;
                }
                min = new Integer( stunde + minute );
            }
            // ist nur zahl angegeben
            else if( source.length() > 0 )
            {
                // A bare number is taken as minutes, so "90" gives 90.
                min = new Integer( source );
            }
        }
        catch( Exception ex )
        {
        }

        return min;
    }
}
