package com.inet.helpdesk.i18n;

import com.inet.helpdesk.core.HDLogger;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A format for the Interval dueDate
 */
public class MinuteFormat extends Format {

    private static final long serialVersionUID = 1L;

    /**
     * Explizit marking the unit
     */
    public static final String UNIT = " h";

    /* (non-Javadoc)
     * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
        // Non-numbers and values of zero or below append nothing, giving an empty string.
        if( obj instanceof Number ) {
            int value = ( (Number)obj ).intValue();
            if( value > 0 ) {
                // Hours are not capped at 24, e.g. 1500 becomes "25:00 h".
                int stunden = value / 60;
                int minuten = value % 60;
                if( stunden < 10 ) {
                    toAppendTo.append( '0' );
                }
                toAppendTo.append( stunden ).append( ':' );
                if( minuten < 10 ) {
                    toAppendTo.append( '0' );
                }
                toAppendTo.append( minuten ).append( UNIT );
            }
        }
        return toAppendTo;
    }

    /**
     * Parses "hh:mm" with an optional unit suffix, or a plain number of minutes.
     * Returns null if the source can not be parsed.
     * 
     * {@inheritDoc}
     */
    @Override
    public Object parseObject( String source, ParsePosition pos ) {
        Integer min = null;
        int end = source.length();
        try {
            if( source.endsWith( UNIT ) ) {
                // Strips the two characters of UNIT, the space and the 'h'.
                source = source.substring( 0, source.length() - 2 );
            }
            int index = source.indexOf( ':' );
            if( index > -1 ) {
                int stunde = 0;
                int minute = 0;
                // A missing part on either side of the colon counts as 0, so ":30" is 30 and "2:"
                // is 120.
                if( index > 0 ) {
                    stunde = Integer.parseInt( source.substring( 0, index ) );
                }
                if( index < ( source.length() - 1 ) ) {
                    minute = Integer.parseInt( source.substring( index + 1 ) );
                }
                // Negative hours are clamped to 0 rather than rejected.
                if( stunde > 0 ) {
                    stunde *= 60;
                } else {
                    stunde = 0;
                }
                if( minute < 0 ) {
                    minute = 0;
                }
                min = new Integer( stunde + minute );
            } else if( source.length() > 0 ) {
                // Without a colon the text is a plain minute count, and an empty text gives null.
                // The ParsePosition is advanced to the end of the text only on success.
                min = new Integer( source );
            }
        } catch( Exception ex ) {
            HDLogger.debug( ex );
        }
        if( min != null ) {
            pos.setIndex( end );
        }
        return min;
    }
}
