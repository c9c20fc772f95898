// Stand-in for the platform's com.inet.lib.util.LocaleUtils, written from its callers in this tree.
package com.inet.lib.util;

import java.util.Locale;

/**
 * Locale helpers.
 */
public class LocaleUtils {

    /**
     * The locale of a string such as "de", "de_DE" or "de-DE".
     * @param locale the string form, can be null
     * @return the locale, or null for null or ""
     */
    public static Locale valueOf( String locale ) {
        if( locale == null || locale.trim().isEmpty() ) {
            return null;
        }
        return Locale.forLanguageTag( locale.trim().replace( '_', '-' ) );
    }
}
