// Stand-in for the platform's com.inet.config.ConfigKey, written from its callers in this tree.
package com.inet.config;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named configuration key with its default value and the type its values are converted to.
 */
public class ConfigKey {

    private static final Map<String, ConfigKey> KEYS = new ConcurrentHashMap<>();

    public static final ConfigKey APP_DATA_PATH            = new ConfigKey( "appdatapath", null, String.class );
    public static final ConfigKey AUTHENTICATION_SETTINGS  = new ConfigKey( "authentication.settings", "[]", String.class );
    public static final ConfigKey CACHE_TYPE               = new ConfigKey( "cachetype", "0", Integer.class );
    public static final ConfigKey IMPRINT_LOGO_URL         = new ConfigKey( "imprint.logo.url", "", String.class );
    public static final ConfigKey LANGUAGE_RESOURCE        = new ConfigKey( "languageresource", "", String.class );
    public static final ConfigKey LICENSEKEY               = new ConfigKey( "licensekey", "", String.class );
    public static final ConfigKey LISTENER_PORT            = new ConfigKey( "listener.port", "8002", Integer.class );
    public static final ConfigKey LOG_DRIVER               = new ConfigKey( "log.driver", "false", Boolean.class );
    public static final ConfigKey LOG_FILE                 = new ConfigKey( "log.file", "", File.class );
    public static final ConfigKey LOG_LEVELS               = new ConfigKey( "log.levels", "{}", String.class );
    public static final ConfigKey MAIL_AUTHENTICATION      = new ConfigKey( "mail.authentication", "0", Integer.class );
    public static final ConfigKey MAIL_ENCRYPTION          = new ConfigKey( "mail.encryption", "", String.class );
    public static final ConfigKey MAIL_PASSWORD            = new ConfigKey( "mail.password", "", String.class );
    public static final ConfigKey MAIL_SENDER              = new ConfigKey( "mail.sender", "", String.class );
    public static final ConfigKey MAIL_SMTPHOST            = new ConfigKey( "mail.smtphost", "", String.class );
    public static final ConfigKey MAIL_SMTPPORT            = new ConfigKey( "mail.smtpport", "25", Integer.class );
    public static final ConfigKey MAIL_USER                = new ConfigKey( "mail.user", "", String.class );
    public static final ConfigKey PLUGINS_ACTIVATED        = new ConfigKey( "plugins.activated", "{}", String.class );
    public static final ConfigKey PRODUCT_NAME             = new ConfigKey( "productname", "", String.class );
    public static final ConfigKey RELOAD_ON_NEW_REQUEST    = new ConfigKey( "reloadonnewrequest", "false", Boolean.class );
    public static final ConfigKey ROWSOURCE_CACHE_ENABLED  = new ConfigKey( "rowsourcecache.enabled", "true", Boolean.class );
    public static final ConfigKey ROW_LIMIT                = new ConfigKey( "rowlimit", "0", Integer.class );
    public static final ConfigKey SERVER_URL               = new ConfigKey( "serverurl", "", String.class );
    public static final ConfigKey STOP_AFTER_PAGE          = new ConfigKey( "stopafterpage", "0", Integer.class );
    public static final ConfigKey SYSTEMPERMISSION_ENABLED = new ConfigKey( "systempermission.enabled", "false", Boolean.class );
    public static final ConfigKey USE_CLIENT_TIMEZONE      = new ConfigKey( "useclienttimezone", "false", Boolean.class );

    private final String   key;

    private volatile String defaultValue;

    final Class<?>         type;

    /**
     * Creates and registers a key.
     * @param key the name of the key in the configuration
     * @param defaultValue the value used when the configuration has none, can be null
     * @param type the type that ConfigValue converts the text value to
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        KEYS.put( key, this );
    }

    /**
     * Returns the key that was created with the given name.
     * @param key the name
     * @return the key or null if no key of this name exists
     */
    public static ConfigKey valueOf( String key ) {
        return key == null ? null : KEYS.get( key );
    }

    /**
     * @return the name of the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the default value as text
     */
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Changes the default value; values that use the default see the change.
     * @param defaultValue the new default
     */
    public void setDefault( String defaultValue ) {
        this.defaultValue = defaultValue;
        ConfigurationManager.getInstance().defaultChanged( this );
    }

    /**
     * Returns the value of this key in the current configuration, converted to the type of the key.
     * @param <T> the type of the key
     * @return the value, or the converted default if the value can not be converted
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getCurrent() {
        String value = ConfigurationManager.getInstance().getCurrent().get( this );
        return (T)ConfigValue.convertTo( type, value, defaultValue );
    }
}
