// Stand-in for the platform's com.inet.config.Configuration, written from its callers in this tree.
package com.inet.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Objects;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 * A named key/value store of one scope, saved as a properties file (or only in memory if it has no file).
 */
public class Configuration {

    private final String     name;

    private final int        scope;

    private final Path       file;

    private final Properties values = new Properties();

    /**
     * Creates the configuration and loads its file if the file exists.
     * @param name the name
     * @param scope the scope
     * @param file the properties file, null for a configuration in memory only
     */
    Configuration( String name, int scope, Path file ) {
        this.name = name;
        this.scope = scope;
        this.file = file;
        if( file != null && Files.isRegularFile( file ) ) {
            try( InputStream in = Files.newInputStream( file ) ) {
                values.load( in );
            } catch( IOException e ) {
                ConfigurationManager.LOGGER.error( e );
            }
        }
    }

    /**
     * @return the name of this configuration
     */
    public String getName() {
        return name;
    }

    /**
     * @return the scope of this configuration
     */
    public int getScope() {
        return scope;
    }

    /**
     * @param key the key
     * @return the stored value or null
     */
    public String get( String key ) {
        return values.getProperty( key );
    }

    /**
     * @param key the key
     * @param defaultValue returned if nothing is stored
     * @return the stored value or the given default
     */
    public String get( String key, String defaultValue ) {
        return values.getProperty( key, defaultValue );
    }

    /**
     * @param key the key
     * @return the stored value or the default of the key
     */
    public String get( ConfigKey key ) {
        return values.getProperty( key.getKey(), key.getDefault() );
    }

    /**
     * Stores a value, saves the configuration and tells the listeners; null removes the value.
     * @param key the key
     * @param value the value
     */
    public void put( String key, String value ) {
        synchronized( values ) {
            if( Objects.equals( values.getProperty( key ), value ) ) {
                return;
            }
            if( value == null ) {
                values.remove( key );
            } else {
                values.setProperty( key, value );
            }
            try {
                save();
            } catch( IOException e ) {
                ConfigurationManager.LOGGER.error( e );
            }
        }
        ConfigurationManager.getInstance().modified( this, Collections.singletonList( key ) );
    }

    /**
     * Stores a value, see {@link #put(String, String)}.
     * @param key the key
     * @param value the value
     */
    public void put( ConfigKey key, String value ) {
        put( key.getKey(), value );
    }

    /**
     * @return a copy of all stored values
     */
    public Properties getProperties() {
        Properties copy = new Properties();
        synchronized( values ) {
            copy.putAll( values );
        }
        return copy;
    }

    /**
     * Writes the configuration to its file.
     * @throws BackingStoreException if the file can not be written
     */
    public void flush() throws BackingStoreException {
        try {
            synchronized( values ) {
                save();
            }
        } catch( IOException e ) {
            throw new BackingStoreException( e );
        }
    }

    private void save() throws IOException {
        if( file == null ) {
            return;
        }
        Files.createDirectories( file.getParent() );
        try( OutputStream out = Files.newOutputStream( file ) ) {
            values.store( out, name );
        }
    }

    @Override
    public String toString() {
        return ConfigurationManager.getScopeName( scope ) + "/" + name;
    }
}
