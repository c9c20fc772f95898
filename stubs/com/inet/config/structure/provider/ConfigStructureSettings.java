// Stand-in for the platform's com.inet.config.structure.provider.ConfigStructureSettings, written from its callers in this tree.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;

import java.util.Locale;
import java.util.Properties;

/**
 * The values of one round of editing: the values changed in the form (not saved yet) over the values of the
 * configuration that is edited, and the language of the user.
 */
public class ConfigStructureSettings {

    private final Configuration configuration;

    private final Properties    changedValues;

    private final Locale        locale;

    /**
     * @param configuration the configuration that is edited
     * @param changedValues the values changed in the form
     * @param locale the language of the user
     */
    public ConfigStructureSettings( Configuration configuration, Properties changedValues, Locale locale ) {
        this.configuration = configuration;
        this.changedValues = changedValues;
        this.locale = locale;
    }

    /**
     * @return the language of the user
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the values changed in the form, can be modified
     */
    public Properties getValues() {
        return changedValues;
    }

    /**
     * @param key the key
     * @return the changed value, else the value of the configuration, else the default of the key
     */
    public String getValue( String key ) {
        String value = changedValues.getProperty( key );
        if( value == null ) {
            value = configuration.get( key );
        }
        if( value == null ) {
            ConfigKey configKey = ConfigKey.valueOf( key );
            value = configKey != null ? configKey.getDefault() : null;
        }
        return value;
    }

    /**
     * @param key the key
     * @return the changed value, else the value of the configuration, else the default of the key
     */
    public String getValue( ConfigKey key ) {
        String value = changedValues.getProperty( key.getKey() );
        return value != null ? value : configuration.get( key );
    }

    /**
     * @param key the key
     * @return the value changed in the form, null if not changed
     */
    public String getChangedValue( String key ) {
        return changedValues.getProperty( key );
    }

    /**
     * @param <T> the type
     * @param key the key
     * @param type the type of the JSON value
     * @return the changed value read as JSON, null if not changed
     */
    public <T> T getChangedValue( String key, Class<T> type ) {
        String value = changedValues.getProperty( key );
        return value == null ? null : new Json().fromJson( value, type );
    }

    /**
     * @param <T> the type
     * @param key the key
     * @param type the type of the JSON value
     * @return the changed value read as JSON, null if not changed
     */
    public <T> T getChangedValue( ConfigKey key, Class<T> type ) {
        return getChangedValue( key.getKey(), type );
    }

    /**
     * @param key the key
     * @return the saved value of the configuration, else the default of the key
     */
    public String getOriginalValue( ConfigKey key ) {
        return configuration.get( key );
    }

    /**
     * Saves a value into the configuration.
     * @param key the key
     * @param value the value, null removes it
     */
    public void save( String key, String value ) {
        configuration.put( key, value );
    }

    /**
     * Saves a value into the configuration.
     * @param key the key
     * @param value the value, null removes it
     */
    public void save( ConfigKey key, String value ) {
        configuration.put( key, value );
    }
}
