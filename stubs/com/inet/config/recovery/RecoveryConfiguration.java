// Stand-in for the platform's com.inet.config.recovery.RecoveryConfiguration, written from its callers in this tree.
package com.inet.config.recovery;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.util.Properties;

/**
 * Starts the recovery mode: the current configuration becomes a copy in memory of the recovered configuration
 * (set with {@link ConfigurationManager#setRecoveryConfiguration(String)}), so the original stays untouched.
 */
public abstract class RecoveryConfiguration {

    /**
     * Runs the recovery start with the command line arguments.
     * @param args the command line arguments (not used)
     * @throws Exception if the start fails
     */
    public void mainLoop( String[] args ) throws Exception {
        start();
        System.out.println( "Recovery mode: working on a copy of " + ConfigurationManager.getRecoveryConfiguration() );
    }

    /**
     * Switches to the recovery copy and fills it from {@link #createProperties(boolean)}.
     * @throws Exception if the start fails
     */
    protected void start() throws Exception {
        if( ConfigurationManager.getRecoveryConfiguration() == null ) {
            throw new IllegalStateException( "No configuration to recover" );
        }
        Properties properties = createProperties( true );
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        for( String key : properties.stringPropertyNames() ) {
            current.put( key, properties.getProperty( key ) );
        }
    }

    /**
     * Creates the start values of the recovery copy.
     * @param configurationfile true to take the values of the recovered configuration file
     * @return the values
     * @throws Exception if they can not be read
     */
    protected Properties createProperties( boolean configurationfile ) throws Exception {
        Properties properties = new Properties();
        if( configurationfile ) {
            Configuration config = ConfigurationManager.getInstance().get( ConfigurationManager.getRecoveryConfiguration() );
            if( config != null ) {
                properties.putAll( config.getProperties() );
            }
        }
        return properties;
    }
}
