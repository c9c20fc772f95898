// Stand-in for the platform's com.inet.config.RecoveryConfigValue, written from its callers in this tree.
package com.inet.config;

/**
 * A value that in recovery mode is read from the recovered (original) configuration instead of the current one.
 * @param <T> the type of the value
 */
public class RecoveryConfigValue<T> extends ConfigValue<T> {

    /**
     * @param configKey the key
     */
    public RecoveryConfigValue( ConfigKey configKey ) {
        super( configKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T get() {
        if( ConfigurationManager.isRecoveryMode() ) {
            Configuration config = ConfigurationManager.getInstance().get( ConfigurationManager.getRecoveryConfiguration() );
            if( config != null ) {
                String strValue = config.get( getConfigKey() );
                try {
                    return convert( strValue );
                } catch( IllegalArgumentException e ) {
                    return convert( getConfigKey().getDefault() );
                }
            }
        }
        return super.get();
    }
}
