package com.inet.dbupdater.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class allows to get java resources from the {@link ResourceBundle}.
 *
 */
public class DBUpdaterLocalization {

    /**
     * Cache of one instance per locale, keyed by Locale.toString(), so "de_DE" and "de" get
     * separate bundles. Only touched inside the synchronized getInstance methods.
     */
    private static final HashMap<String, DBUpdaterLocalization> LOCALIZATION_INSTANCES = new HashMap<>();

    private ResourceBundle resourceBundle;

    private DBUpdaterLocalization(Locale locale) {
        resourceBundle = ResourceBundle.getBundle("com.inet.dbupdater.i18n.LanguageResources", locale);
    }

    /**
     * @return the singleton instance of this class.
     */
    public synchronized static DBUpdaterLocalization getInstance() {
        return getInstance(Locale.getDefault());
    }

    /**
     * @param locale
     *          the language/locale used for {@link Locale} specific messages (error messages,dates,...)
     * @return the instance of this class with the associated locale
     */
    public synchronized static DBUpdaterLocalization getInstance(Locale locale) {
        // A null locale throws NullPointerException here. Entries are never removed, so the cache
        // grows with each distinct locale requested.
        DBUpdaterLocalization localization = LOCALIZATION_INSTANCES.get(locale.toString());
        if (localization == null) {
            localization = new DBUpdaterLocalization(locale);
            LOCALIZATION_INSTANCES.put(locale.toString(), localization);
        }
        return localization;
    }

    /**
     * Return a translation for a key literal if there is a resource text available for the locale.
     *
     * @param msgID
     *            the key to find the text in the ResourceBundle
     * @return the locale specific text or the key enclosed in braces
     */
    public String getTranslation(String msgID) {
        if (resourceBundle.containsKey(msgID)) {
            return resourceBundle.getString(msgID);
        }
        // A missing key never throws; it yields the key in braces, e.g. "{foo}", so untranslated
        // keys stay visible in output.
        return "{" + msgID + "}";
    }

    /**
     * Return a translation for a key literal if there is a resource text available for the locale. The parameters starting at second index are used if there are
     * placeholders {0..n} in the text.
     *
     * @param msgID
     *            the key to find the text in the ResourceBundle
     * @param msgParameter
     *            the arguments for replacing the placeholders {0..n}
     * @return the locale specific text or the key enclosed in braces
     */
    public String getTranslation(String msgID, Object... msgParameter) {
        // Never null here, because the single-argument lookup falls back to the braced key. On a
        // missing key, placeholders are therefore replaced inside that fallback text.
        String translation = getTranslation(msgID);
        if (translation != null) {
            if (msgParameter != null) {
                for (int i = 0; i < msgParameter.length; i++) {
                    Object param = msgParameter[i];
                    // A null argument leaves its "{i}" placeholder untouched rather than inserting
                    // "null".
                    if (param != null) {
                        // Plain text replacement, not MessageFormat: every occurrence of "{0}" is
                        // replaced, and no format types or quoting are handled.
                        translation = translation.replace("{" + i + "}", param.toString());
                    }

                }
            }
        }
        return translation;
    }
}
