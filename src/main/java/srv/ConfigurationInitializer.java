package srv;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.LogLevel;
import com.inet.logging.LogLevelsDefaults;

import java.util.Map;

/**
 * Class to initialize the configuration on the first start of the HelpDesk
 */
public class ConfigurationInitializer {

    /**
     * Default constructor
     */
    public ConfigurationInitializer() {
    }

    /**
     * Initializes the configuration for first start
     */
    public void initConfiguration() {
        setDefaultProperties();
    }

    private static void setDefaultConfigValue( String key, String value ) {
        // A null from ConfigKey.valueOf is skipped, so a key unknown to ConfigKey sets nothing.
        ConfigKey configKey = ConfigKey.valueOf( key );
        if( configKey != null ) {
            configKey.setDefault( value );
        }
    }

    /**
     * Sets the default configuration
     */
    public static void setDefaultProperties() {
        Json json = new Json();
        // Starts from the existing default so plugins not listed keep their default state; only
        // these four entries are overridden.
        Map<String, Boolean> activated = (Map)json.fromJson( ConfigKey.PLUGINS_ACTIVATED.getDefault(), Map.class );
        activated.put( "taskplanner", Boolean.TRUE );
        activated.put( "taskplanner.reporting", Boolean.TRUE );
        activated.put( "datasource", Boolean.FALSE );
        activated.put( "collaboration", Boolean.TRUE );

        ConfigKey.SYSTEMPERMISSION_ENABLED.setDefault( "true" );
        ConfigKey.PLUGINS_ACTIVATED.setDefault( json.toJson( activated ) );

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // In recovery mode the current configuration is left unchanged here and only the default
        // applies.
        if( !ConfigurationManager.isRecoveryMode() ) {
            // some default settings
            config.put( ConfigKey.SYSTEMPERMISSION_ENABLED, "true" );
        }

        // Set log as default, so the log files will show up by default
        ConfigKey.LOG_FILE.setDefault( "srvlog.txt" );
        // if set in configuration before use this:
        if( config.get( ConfigKey.LOG_FILE.getKey() ) == null ) {
            // Written only when the configuration has no log file yet, so an existing choice is
            // kept.
            config.put( ConfigKey.LOG_FILE, "srvlog.txt" );
        }

        // set error as default for reporting
        ConfigKey.LOG_LEVELS.setDefault( json.toJson( new LogLevelsDefaults() {{
            put( "Reporting", LogLevel.ERROR.getValue() );
            put( "Config", LogLevel.INFO.getValue() );
            put( "HelpDesk", LogLevel.INFO.getValue() );
        }} ) );

        // The addon defaults are registered together with the other defaults.
        AddonsInitializer addonsInitializer = new AddonsInitializer();
        addonsInitializer.initializeAddons();

        ConfigKey.USE_CLIENT_TIMEZONE.setDefault( "true" );

        ConfigKey.AUTHENTICATION_SETTINGS.setDefault( "[{'provider':'system'}]" );

        // These keys go through setDefaultConfigValue because they are looked up by name.
        setDefaultConfigValue( "usersandgroups.deleteusersinmanager", "false" );
        setDefaultConfigValue( "usersandgroups.usercandeactivatethemself", "false" );
        setDefaultConfigValue( "usersandgroups.usercandeletethemself", "false" );
    }
}
