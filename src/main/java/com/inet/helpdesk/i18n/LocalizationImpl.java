/*
 * Resolves localized texts and `java.text` formats for one locale, which is fixed when the object
 * is built. Message IDs are looked up in an `I18nMessages` bundle and can be filled in with
 * `MessageFormat` parameters. Plugin texts come from a `TranslationTextConnector` as a map keyed
 * by language code. A `Field` is routed to one of these two sources, depending on its language set
 * ID. Format codes 9 to 11 build date patterns from translated resource keys, so they depend on
 * the bundle lookup.
 */
package com.inet.helpdesk.i18n;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class LocalizationImpl implements Localization {

    /**
     * Default bundle, used when a message ID lookup is given no bundle or a null bundle.
     */
    private final static I18nMessages I18N = new I18nMessages("com.inet.helpdesk.i18n.LanguageResources", LocalizationImpl.class);

    private final Locale currentLocale;

    /**
     * Built with a null locale, so it is fixed to the JVM default locale at class initialization.
     * It has no connector, so its plugin text lookups return null.
     */
    private static final Localization STATIC_INSTANCE = new LocalizationImpl(null);

    /**
     * May be null; then `getTranslation(pluginID, textKey)` returns null instead of querying.
     */
    private TranslationTextConnector connector;

    /**
     * Constructor
     */
    public LocalizationImpl(Locale currentLocale) {
        this(currentLocale, null);
    }

    /**
     * Constructor
     */
    public LocalizationImpl(Locale currentLocale, TranslationTextConnector connector) {
        // The default locale is read once here, so later changes to the JVM default do not affect
        // this instance.
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
        }
        this.currentLocale = currentLocale;
        this.connector = connector;
    }

    public static Localization getStaticInstance() {
        return STATIC_INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Format getFormatInstance(int type) {
        return getFormatInstance(type, currentLocale);
    }

    @Override
    public Format getFormatInstance(int type, Locale locale) {
        Format format = null;
        // Codes 1 to 4 are date styles and 5 to 7 are time styles. Code 8 is a short date plus
        // time, and 9 to 11 are translated patterns. Codes 12 and 13 are number formats, 15 is a
        // percent format and 16 is a minute format. Any other code, such as 0 or 14, matches no
        // case and returns null.
        switch (type) {
            case 1:
                format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                break;
            case 2:
                format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                break;
            case 3:
                format = DateFormat.getDateInstance(DateFormat.LONG, locale);
                break;
            case 4:
                format = DateFormat.getDateInstance(DateFormat.FULL, locale);
                break;
            case 5:
                format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                break;
            case 6:
                format = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
                break;
            case 7:
                format = DateFormat.getTimeInstance(DateFormat.FULL, locale);
                break;
            case 8:
                format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                break;
            case 9:
                // The pattern text is resolved in this instance's current locale, not the `locale`
                // argument. The argument only supplies the month and day names used when
                // formatting.
                format = new SimpleDateFormat(getTranslation("DatumZeitPatternKurz"), locale);
                break;
            case 10:
                format = new SimpleDateFormat(getTranslation("DatumZeitPattern"), locale);
                break;
            case 11:
                format = new SimpleDateFormat(getTranslation("DatumZeitPatternYear"), locale);
                break;
            case 12:
                format = NumberFormat.getIntegerInstance();
                break;
            case 13:
                format = new DecimalFormat();
                break;
            case 15:
                format = NumberFormat.getPercentInstance(locale);
                break;
            case 16:
                // `MinuteFormat` renders a minute count as `hh:mm` plus `" h"`, so 135 becomes
                // `"02:15 h"`. Zero and negative values produce no text.
                format = new MinuteFormat();
                break;
        }
        return format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation(String pluginID, String textKey) {
        if (connector == null) {
            return null;
        }
        try {
            // The map holds one text per language code. With locale `de_DE` the `"de"` entry is
            // used. If both that entry and the default language's entry are missing, `"$key$"` is
            // returned.
            Map<String, String> texts = connector.getTranslationTexts(pluginID, textKey);
            String displayName = texts.get(getCurrentLocale().getLanguage());
            if (displayName != null) {
                return displayName;
            }
            // Fall back to the default language
            return texts.getOrDefault(Locale.getDefault().getLanguage(), "$" + textKey + "$");
        } catch (SQLException e) {
            // A database failure gives `"!key!"`, so it can be told apart from a missing text
            // (`"$key$"`) and from having no connector (null).
            HDLogger.error(e);
            return "!" + textKey + "!";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation(String msgID) {
        // Null parameters skip the `MessageFormat` step, so the stored text is returned as is,
        // placeholders like `{0}` included.
        return getTranslation(msgID, null, I18N);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation(Field field) {
        // An ID of -1 marks fields translated through a resource key. Other fields are mapped to a
        // key under plugin `"helpdesk"` and read through the connector, so they yield null when no
        // connector is set.
        if (field.getLanguageSetID() == -1) {
            // use the defined languagekey
            if (field.getLanguageKey() != null) {
                return getTranslation(field.getLanguageKey());
            }
            return null;
        } else {
            String translationKey = HDFieldLocator.getTranslationKeyForOldField(field);
            return getTranslation("helpdesk", translationKey);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation(String msgID, Object... msgParameter) {
        // Parameters fill the placeholders, so `"Ticket {0}"` with 42 gives `"Ticket 42"`.
        return getTranslation(msgID, msgParameter, I18N);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation(String msgID, Object[] msgParameter, I18nMessages resBun) {
        // Starts as the ID, so a lookup that throws leaves the ID itself as the result.
        String msg = msgID;
        if (resBun == null) {
            resBun = I18N;
        }

        try {
            // The lookup runs without arguments, and parameters are applied in a separate step
            // below.
            msg = resBun.getMsg(currentLocale, msg, new Object[0]);
            if (msgParameter != null) {
                msg = MessageFormat.format(msg, msgParameter);
            }
        } catch (Exception e) {
            // Any failure is logged and the last good value is returned. That is the ID if the
            // lookup failed, or the unformatted text if formatting failed.
            HDLogger.error(e.getMessage());
        }
        return msg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getCurrentLocale() {
        return currentLocale;
    }
}
