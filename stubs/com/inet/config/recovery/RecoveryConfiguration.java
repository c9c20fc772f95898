// Stand-in for the platform's com.inet.config.recovery.RecoveryConfiguration, written from its callers in this tree.
package com.inet.config.recovery;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Starts the recovery mode: the current configuration becomes a copy in memory of the recovered configuration
 * (set with {@link ConfigurationManager#setRecoveryConfiguration(String)}), so the original stays untouched.
 */
public abstract class RecoveryConfiguration {

    /**
     * Runs the recovery start, then reads lines from standard input until an empty line or its end: a key shows the
     * value of the copy, "key=value" changes the recovered configuration.
     * @param args the command line arguments (not used)
     * @throws Exception if the start fails
     */
    public void mainLoop( String[] args ) throws Exception {
        start();
        String name = ConfigurationManager.getRecoveryConfiguration();
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        Configuration recovered = ConfigurationManager.getInstance().get( name );
        System.out.println( "Recovery mode: working on a copy of " + name );
        System.out.println( "Enter a key to show its value in the copy, key=value to change " + name + ", an empty line to end." );
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
        for( String line; ( line = in.readLine() ) != null && !line.trim().isEmpty(); ) {
            int eq = line.indexOf( '=' );
            if( eq < 0 ) {
                System.out.println( line.trim() + "=" + current.get( line.trim() ) );
            } else if( recovered == null ) {
                System.out.println( "There is no configuration " + name );
            } else {
                recovered.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ) );
            }
        }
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
