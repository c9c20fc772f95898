package com.inet.dbupdater.i18n;

import com.inet.http.servlet.ClientLocale;

/**
 * Sometimes the error messages of inline java classes are already translated before the html output is generated. You will have to make sure, that the other classes
 * (not the DbUpdaterException) for the visual representation either don't begin their own translating mechanisms, or pass translation parameters using this class.
 *
 */
public class DbUpdaterLocalizedParameter {
    private String key;

    /**
     * Create a new parameter for translations for the DB Updater.
     *
     * @param key
     *            the key into the language resource translations.
     */
    public DbUpdaterLocalizedParameter(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // Translated lazily on each toString() call, using the locale of the current thread at
        // that moment, not the locale at construction time.
        return DBUpdaterLocalization.getInstance(ClientLocale.getThreadLocale()).getTranslation(key);
    }
}
