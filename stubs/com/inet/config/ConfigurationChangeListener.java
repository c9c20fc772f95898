// Stand-in for the platform's com.inet.config.ConfigurationChangeListener, written from its callers in this tree.
package com.inet.config;

/**
 * Gets told about changes of configurations.
 */
public interface ConfigurationChangeListener {

    /**
     * Called after a change.
     * @param ev the change
     */
    void configurationChanged( ConfigurationChangeEvent ev );
}
