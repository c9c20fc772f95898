package com.inet.helpdesk.core.data;

import com.inet.helpdesk.shared.util.UtilityFunctions;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Default comperator to compare all tickets
 */
public class LexicalComperator
{
    private static Collator collator = null;

    /**
     * Set up once per class load, from the default locale at that moment; changing the default
     * locale later does not affect this collator.
     */
    static
    {
        collator = UtilityFunctions.getRuleBasedCollator( Locale.getDefault() );
        // PRIMARY strength ignores case and accent differences, so "a", "A" and "á" compare as
        // equal.
        collator.setStrength( Collator.PRIMARY );
    }

    private static final Comparator<Object> LEXICAL_COMPARATOR = new Comparator<Object>()
    {

        @Override
        public int compare( Object o1, Object o2 )
        {
            // A null sorts as the empty string, so it ties with "" and comes before non-empty
            // text.
            if( o1 == null )
            {
                o1 = "";
            }
            if( o2 == null )
            {
                o2 = "";
            }
            // The collator is shared by every caller, and Collator instances are not documented as
            // thread-safe.
            return collator.compare( o1.toString(), o2.toString() );
        }
    };

    /**
     * Get a string comperator to compare all Strings in a DB style.
     * 
     * @return a comperator to compare strings
     */
    public static Comparator<Object> getComparator()
    {
        return LEXICAL_COMPARATOR;
    }
}
