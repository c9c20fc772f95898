package com.inet.helpdesk.core.model.general;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.shared.model.Field;

import java.text.Format;
import java.util.Locale;

/**
 * Interface to handle localization with using a.o. {@link Format}s.
 */
public interface Localization
{

    /**
     * Format type to get a {@link Format} instance. It does not have any Format.
     */
    int NONE               = 0;

    /**
     * Format type to get a {@link Format} instance for a short date.
     */
    int DATE_SHORT         = 1;

    /**
     * Format type to get a {@link Format} instance for a medium date.
     */
    int DATE_MEDIUM        = 2;

    /**
     * Format type to get a {@link Format} instance for a long date.
     */
    int DATE_LONG          = 3;

    /**
     * Format type to get a {@link Format} instance for a complete date.
     */
    int DATE_COMPLETE      = 4;

    /**
     * Format type to get a {@link Format} instance for a short time.
     */
    int TIME_SHORT         = 5;

    /**
     * Format type to get a {@link Format} instance for a medium time.
     */
    int TIME_MEDIUM        = 6;

    /**
     * Format type to get a {@link Format} instance for a complete time.
     */
    int TIME_COMPLETE      = 7;

    /**
     * Format type to get a {@link Format} instance for a short date and time.
     */
    int DATE_TIME_SHORT    = 8;

    /**
     * Format type to get a {@link Format} instance for a medium date and time.
     */
    int DATE_TIME_MEDIUM   = 9;

    /**
     * Format type to get a {@link Format} instance for a complete date with a displayable time.
     */
    int DATE_COMPLETE_TIME_DISPLAYABLE    = 10;

    /**
     * Format type to get a {@link Format} instance for a complete date with a displayable time and the year included.
     */
    int DATE_COMPLETE_TIME_DISPLAYABLE_YEAR    = 11;

    /**
     * Format type to get a {@link Format} instance for a number.
     */
    int NUMBER             = 12;

    /**
     * Format type to get a {@link Format} instance for a decimal number.
     */
    int DECIMAL             = 13;

    /**
     * Format type to get a {@link Format} instance for a currency value.
     */
    int CURRENCY             = 14;

    /**
     * Format type to get a {@link Format} instance for a percent value.
     */
    int PERCENT             = 15;

    /**
     * Format type to get a {@link Format} instance for hours and minutes.
     */
    int HOURS_AND_MINUTES = 16;

    /**
     * Gets the {@link Format} by the {@link Locale} of the current user.
     * 
     * @param formatType a {@link Format} type.
     * @return the {@link Format} instance for the given type.
     */
    Format getFormatInstance( int formatType );

    /**
     * Gets the {@link Format} by the given {@link Locale}.
     * 
     * @param formatType a {@link Format} type, See Localization#* fields.
     * @param locale the locale
     * @return the {@link Format} instance for the given type.
     */
    Format getFormatInstance( int formatType, Locale locale );

    /**
     * Get the translation of the given key.
     *
     * @param key the key
     * @return the translation
     */
    String getTranslation( String key, String method );

    /**
     * Get the translation of the given key.
     *
     * @param key the key
     * @return the translation
     */
    String getTranslation( String key );

    /**
     * Format a message based on a key and parameters.
     * 
     * @param key a required key
     * @param parameters a parameter list
     * @param uptodateBundle an i18n bundle to use for the lookup
     * @return the formatted message
     */
    String getTranslation( String key, Object[] parameters, I18nMessages uptodateBundle );

    /**
     * @return current locale
     */
    Locale getCurrentLocale();

    /**
     * Format a message based on a key and parameters. Not supported by default.
     * 
     * @param key a required key
     * @param parameters a parameter list
     * @return the formatted message
     */
    default String getTranslation( String key, Object... parameters )
    {
        // Implementations that support parameterized messages must override this. Callers that
        // rely on the default get an UnsupportedOperationException, never a fallback to the key.
        throw new UnsupportedOperationException();
    }

    /**
     * Create a translation for a {@link com.inet.helpdesk.shared.model.Field}.
     *
     * @param field the field
     * @return the translation of the field
     */
    String getTranslation( Field field );
}
