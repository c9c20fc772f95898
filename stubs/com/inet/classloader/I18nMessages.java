// Stand-in for the platform's com.inet.classloader.I18nMessages, written from its callers in this tree.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.http.servlet.ClientLocale;

/**
 * The messages of a resource bundle, looked up through the class loader of the owning class. A missing bundle
 * or key gives the key itself.
 */
public class I18nMessages {

    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * Creates the messages of the named bundle.
     * @param bundleName the base name of the resource bundle
     * @param owner the class whose loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> owner ) {
        this.bundleName = bundleName;
        this.loader = owner.getClassLoader();
    }

    /**
     * Creates the messages of the named bundle.
     * @param bundleName the base name of the resource bundle
     * @param owner the object whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Object owner ) {
        this( bundleName, owner.getClass() );
    }

    /**
     * The message in the locale of the current request.
     * @param key the key of the message
     * @param args the values for the placeholders {0}, {1}, ...
     * @return the message, or the key if there is none
     */
    public String getMsg( String key, Object... args ) {
        return getMsg( ClientLocale.getThreadLocale(), key, args );
    }

    /**
     * The message in the given locale.
     * @param locale the locale
     * @param key the key of the message
     * @param args the values for the placeholders {0}, {1}, ...
     * @return the message, or the key if there is none
     */
    public String getMsg( Locale locale, String key, Object... args ) {
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        String pattern;
        try {
            pattern = ResourceBundle.getBundle( bundleName, locale, loader ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
        if( args == null || args.length == 0 ) {
            return pattern;
        }
        return new MessageFormat( pattern, locale ).format( args );
    }
}
