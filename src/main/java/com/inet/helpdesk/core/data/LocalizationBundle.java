package com.inet.helpdesk.core.data;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.model.general.Localization;

import java.util.Locale;

/**
 * Bundle to localize text.
 */
public interface LocalizationBundle
{
    /**
     * Retrieve translation string for key.
     * 
     * @param key text key. May be case sensitive subject to the implementation.
     * @return the localized version of key
     */
    String getTranslation( String key );

    /**
     * Retrieves the string for the key with format and the given parameters.
     * 
     * @param key the key to search the format for if the key is unknown it is used as the format-string itself.
     * @param parameter the parameter for the format
     * @param bundle the bundle to check for the value
     * @return the string
     */
    String getTranslation( String key, Object[] parameter, I18nMessages bundle );

    /**
     * Return a localization instance of a translation bundle.
     * 
     * @param locale the locale to translate into.
     * @return translation bundle
     */
    Localization getInstance( Locale locale );

    /**
     * Return a localization instance of a translation bundle.
     * 
     * @param locale the locale to translate into.
     * @param connector connector for translation files.
     * @return translation bundle
     */
    Localization getInstance( Locale locale, TranslationTextConnector connector );

}
