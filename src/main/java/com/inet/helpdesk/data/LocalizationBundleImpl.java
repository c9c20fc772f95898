/*
 * Implements the localization bundle by delegating to LocalizationImpl: both getTranslation
 * methods use its shared static instance, while each getInstance call creates a new localization
 * for the given locale, optionally reading texts through the supplied connector.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.i18n.LocalizationImpl;

import java.util.Locale;

public class LocalizationBundleImpl implements LocalizationBundle {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation(String key) {
        return LocalizationImpl.getStaticInstance().getTranslation(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation(String msgID, Object[] msgParameter, I18nMessages resBun) {
        return LocalizationImpl.getStaticInstance().getTranslation(msgID, msgParameter, resBun);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Localization getInstance(Locale locale) {
        // Returns a fresh object on each call, not the static instance used by getTranslation.
        return new LocalizationImpl(locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Localization getInstance(Locale locale, TranslationTextConnector conFactory) {
        return new LocalizationImpl(locale, conFactory);
    }

}
