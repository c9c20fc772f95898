// Stand-in for the platform's com.inet.config.ConfigurationManager, written from its callers in this tree.
package com.inet.config;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the named configurations of the scopes 1 ("user") and 2 ("system"), one of them the current. They are
 * stored as properties files below the data folder: config/&lt;scope&gt;/&lt;name&gt;.properties. In recovery mode the
 * current configuration is a copy in memory and the recovery configuration names the original.
 */
public class ConfigurationManager {

    static final Logger                                LOGGER         = LogManager.getConfigLogger();

    /**
     * The name of the configuration that is the current one.
     */
    public static String                               NAME_DEFAULT   = "Default";

    private static final String[]                      SCOPE_NAMES    = { null, "user", "system" };

    private static final String                        NAME_RECOVERY  = "recovery";

    private static ConfigurationManager                instance;

    private static volatile String                     recoveryConfiguration;

    private final Map<String, Configuration>           configurations = new HashMap<>();

    private final List<ConfigurationChangeListener>    listeners      = new CopyOnWriteArrayList<>();

    private final List<ConfigurationMigrator>          migrators      = new CopyOnWriteArrayList<>();

    private final List<ConfigValue<?>>                 values         = new CopyOnWriteArrayList<>();

    private Configuration                              current;

    private int                                        currentScope;

    /**
     * @return the manager
     */
    public static synchronized ConfigurationManager getInstance() {
        if( instance == null ) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    /**
     * @return false, this server does not run as a help center
     */
    public static boolean isHelpCenterMode() {
        return false;
    }

    /**
     * @return true if a recovery configuration is set
     */
    public static boolean isRecoveryMode() {
        return recoveryConfiguration != null;
    }

    /**
     * @return the full name (scope/name) of the configuration that is recovered, or null
     */
    public static String getRecoveryConfiguration() {
        return recoveryConfiguration;
    }

    /**
     * Sets the configuration to recover; from then on the current configuration is a copy in memory.
     * @param fullName scope name and configuration name, separated by "/"
     */
    public static void setRecoveryConfiguration( String fullName ) {
        recoveryConfiguration = fullName;
    }

    /**
     * @param scope the scope
     * @return the name of the scope, or null for an unknown scope
     */
    public static String getScopeName( int scope ) {
        return scope > 0 && scope < SCOPE_NAMES.length ? SCOPE_NAMES[scope] : null;
    }

    /**
     * @param scope the scope
     * @return true if configurations of this scope can be written
     */
    public static boolean isWriteable( int scope ) {
        return ConfigurationManagerImpl.isWriteable( scope );
    }

    /**
     * @param scope a known scope
     * @return the folder of the configuration files of this scope
     */
    static Path getScopeFolder( int scope ) {
        Path dataFolder = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder();
        return dataFolder.resolve( "config" ).resolve( getScopeName( scope ) );
    }

    /**
     * Returns the current configuration: the one named {@link #NAME_DEFAULT} (in scope 1 if writeable, else 2), or the
     * recovery copy in recovery mode.
     * @return the current configuration
     */
    public Configuration getCurrent() {
        Configuration previous;
        Configuration now;
        synchronized( this ) {
            if( currentScope == 0 ) {
                currentScope = isWriteable( 1 ) ? 1 : 2;
            }
            int scope = currentScope;
            String name = NAME_DEFAULT;
            boolean recovery = isRecoveryMode();
            if( recovery ) {
                name = NAME_RECOVERY;
            }
            if( current != null && current.getName().equals( name ) && current.getScope() == scope ) {
                return current;
            }
            previous = current;
            if( recovery ) {
                current = new Configuration( name, scope, null );
                runMigrators( current );
            } else {
                current = load( scope, name, true );
            }
            now = current;
        }
        if( previous != null ) {
            // another configuration became the current one
            for( ConfigValue<?> value : values ) {
                value.update( now.get( value.getConfigKey() ) );
            }
            fire( new ConfigurationChangeEvent( 0, now.getName(), now.getScope() ) );
        }
        return now;
    }

    /**
     * @param fullName scope name and configuration name, separated by "/"
     * @return the configuration or null if it does not exist
     */
    public Configuration get( String fullName ) {
        if( fullName == null ) {
            return null;
        }
        int idx = fullName.indexOf( '/' );
        if( idx < 0 ) {
            return null;
        }
        String scopeName = fullName.substring( 0, idx );
        for( int scope = 1; scope < SCOPE_NAMES.length; scope++ ) {
            if( SCOPE_NAMES[scope].equals( scopeName ) ) {
                synchronized( this ) {
                    return load( scope, fullName.substring( idx + 1 ), false );
                }
            }
        }
        return null;
    }

    /**
     * @param listener gets told about every change
     */
    public void addConfigurationChangeListener( ConfigurationChangeListener listener ) {
        listeners.add( listener );
    }

    /**
     * Adds a migrator; it runs on the configurations loaded already and on every one loaded later.
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( ConfigurationMigrator migrator ) {
        migrators.add( migrator );
        List<Configuration> loaded;
        synchronized( this ) {
            loaded = new ArrayList<>( configurations.values() );
            if( current != null && !loaded.contains( current ) ) {
                loaded.add( current );
            }
        }
        for( Configuration config : loaded ) {
            migrator.migrate( config );
        }
    }

    private Configuration load( int scope, String name, boolean create ) {
        String fullName = getScopeName( scope ) + "/" + name;
        Configuration config = configurations.get( fullName );
        if( config == null ) {
            Path file = getScopeFolder( scope ).resolve( name + ".properties" );
            if( !create && !file.toFile().isFile() ) {
                return null;
            }
            config = new Configuration( name, scope, file );
            configurations.put( fullName, config );
            runMigrators( config );
        }
        return config;
    }

    private void runMigrators( Configuration config ) {
        for( ConfigurationMigrator migrator : migrators ) {
            migrator.migrate( config );
        }
    }

    /**
     * Registers a value and sets it from the current configuration.
     * @param value the value
     */
    void register( ConfigValue<?> value ) {
        Configuration config = getCurrent();
        values.add( value );
        value.update( config.get( value.getConfigKey() ) );
    }

    /**
     * The default of a key changed: values of that key see it if the current configuration has no own value.
     * @param key the key
     */
    void defaultChanged( ConfigKey key ) {
        Configuration config = getCurrent();
        if( config.get( key.getKey() ) == null ) {
            updateValues( config, Collections.singletonList( key.getKey() ) );
        }
    }

    /**
     * Values of a configuration were modified.
     * @param config the configuration
     * @param keys the changed keys
     */
    void modified( Configuration config, List<String> keys ) {
        boolean isCurrent;
        synchronized( this ) {
            isCurrent = config == current;
        }
        if( isCurrent ) {
            updateValues( config, keys );
        }
        fire( new ConfigurationModificationEvent( config.getName(), config.getScope(), keys ) );
    }

    private void updateValues( Configuration config, List<String> keys ) {
        for( ConfigValue<?> value : values ) {
            if( keys.contains( value.getConfigKey().getKey() ) ) {
                value.update( config.get( value.getConfigKey() ) );
            }
        }
    }

    private void fire( ConfigurationChangeEvent ev ) {
        for( ConfigurationChangeListener listener : listeners ) {
            try {
                listener.configurationChanged( ev );
            } catch( RuntimeException e ) {
                LOGGER.error( e );
            }
        }
    }
}
