// Stand-in for the platform's com.inet.config.ConfigurationMigrator, written from its callers in this tree.
package com.inet.config;

/**
 * Brings the values of a configuration up to date; runs on every configuration that is loaded.
 */
public interface ConfigurationMigrator {

    /**
     * Migrates the values.
     * @param config the configuration
     */
    void migrate( Configuration config );
}
