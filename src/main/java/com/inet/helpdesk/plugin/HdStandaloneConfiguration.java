/*
 * Starts the recovery configuration tool for this help desk. When the class loads it checks the
 * Java version and only warns. start() picks a recovery configuration from the instance name when
 * none is set, then hands over to the base class. createProperties then keeps three keys of the
 * current configuration in step with that recovery configuration through a change listener, so
 * start must have set the recovery configuration name first.
 */
package com.inet.helpdesk.plugin;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationManagerImpl;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.HelpDeskInstanceName;

import java.awt.GraphicsEnvironment;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

@SuppressWarnings( "deprecation" )
public class HdStandaloneConfiguration extends RecoveryConfiguration {

    /**
     * Start the configuration with the standard string array
     * @param args start parameter
     *
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception {
        new HdStandaloneConfiguration().mainLoop( args );
    }

    static {
        // Runs once at class load, before main. It only shows a message and never stops startup.
        // Any failure, such as an unparsable version property, is printed and ignored.
        try {
            AccessController.doPrivileged( (PrivilegedAction<String>)() -> {
                String str = System.getProperty( "java.vm.specification.version" );
                // The specification version is parsed as a double. "17" gives 17.0 and passes,
                // while "1.8" gives 1.8 and is reported as too old.
                double version = Double.parseDouble( str );
                String msg = null;
                if( version < 11.0 ) {
                    msg = "Your Java version " + str
                        + " is too old. Please try a newer version of Java. The minimum version is 11\nCurrent Java installation directory: "
                        + System.getProperty( "java.home" );
                } else if( version >= 18 ) {
                    msg = "Your Java version " + str
                        + " is too new and has never been tested with this software. Please update to the latest version of the product or switch to Java version 17\nCurrent Java installation directory: "
                        + System.getProperty( "java.home" );
                }
                if( msg != null ) {
                    // Without a display the message goes to standard error; otherwise it is shown
                    // in a modal error dialog.
                    if( GraphicsEnvironment.isHeadless() ) {
                        System.err.println( msg );
                    } else {
                        JOptionPane.showMessageDialog( null, msg, "Setup Error", JOptionPane.ERROR_MESSAGE );
                    }
                }
                return null;
            } );
        } catch( Throwable th ) {
            th.printStackTrace( System.err );
        }
    }

    @Override
    protected void start() throws Exception {
        if( ConfigurationManager.getRecoveryConfiguration() == null ) {
            String name = HelpDeskInstanceName.get();
            // Uses scope 1 when it is writable, otherwise scope 2. The scope name and the instance
            // name form the configuration name, joined by a slash.
            int scope = ConfigurationManagerImpl.isWriteable( 1 ) ? 1 : 2;
            String fullName = ConfigurationManager.getScopeName( scope ) + "/" + name;
            ConfigurationManager.setRecoveryConfiguration( fullName );
        }
        super.start();
    }

    @Override
    protected Properties createProperties( boolean configurationfile ) throws Exception {
        Properties properties = super.createProperties( configurationfile );
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration configuration = manager.get( ConfigurationManager.getRecoveryConfiguration() );
        if( configuration == null ) {
            return properties;
        }
        // Each call to createProperties registers another listener on the manager.
        manager.addConfigurationChangeListener( new ConfigurationChangeListener() {

            @Override
            public void configurationChanged( ConfigurationChangeEvent ev ) {
                String[] syncKeys =
                    new String[]{HDConfigKeys.DB_CONFIGS.getKey(), ConfigKey.LICENSEKEY.getKey(), ConfigKey.APP_DATA_PATH.getKey()};
                // Type 0 copies all three keys from the recovery configuration into the current
                // one.
                if( ev.getType() == 0 ) {
                    for( String key : syncKeys ) {
                        manager.getCurrent().put( key, configuration.get( key ) );
                    }
                } else if( ev.getType() == 2 ) {
                    if( configuration.getName().equals( ev.getChangedConfigurationName() )
                        && configuration.getScope() == ev.getChangedConfigurationScope() ) {
                        List<String> changedKeys = ( (ConfigurationModificationEvent)ev ).getChangedKeys();
                        for( String key : syncKeys ) {
                            if( changedKeys.contains( key ) ) {
                                manager.getCurrent().put( key, configuration.get( key ) );
                            }
                        }
                    }
                }
            }
        } );
        return properties;
    }

}
