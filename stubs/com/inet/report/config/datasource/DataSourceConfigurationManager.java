// Stand-in for the platform's com.inet.report.config.datasource.DataSourceConfigurationManager, written from its callers in this tree.
package com.inet.report.config.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data source configurations by scope, kept in memory for the life of the server.
 */
public class DataSourceConfigurationManager {

    private static final Map<Integer, Map<String, DataSourceConfiguration>> SCOPES = new ConcurrentHashMap<>();

    private DataSourceConfigurationManager() {
    }

    /**
     * @param scope the scope
     * @return whether configurations of the scope can be read (always)
     */
    public static boolean isReadable( int scope ) {
        return true;
    }

    /**
     * @param scope the scope
     * @return whether configurations of the scope can be saved (always, in memory)
     */
    public static boolean isWriteable( int scope ) {
        return true;
    }

    /**
     * @param name the name of the configuration
     * @param scope the scope
     * @return the saved configuration, null if there is none
     */
    public static synchronized DataSourceConfiguration getDataSourceConfiguration( String name, int scope ) {
        Map<String, DataSourceConfiguration> configs = SCOPES.get( Integer.valueOf( scope ) );
        return configs == null ? null : configs.get( name );
    }

    /**
     * @param name the name of the configuration
     * @param scope the scope
     * @return a new, empty configuration; it counts once it is saved
     */
    public static DataSourceConfiguration createDataSourceConfiguration( String name, int scope ) {
        return new DataSourceConfiguration( name );
    }

    static synchronized void store( DataSourceConfiguration config, int scope ) {
        SCOPES.computeIfAbsent( Integer.valueOf( scope ), k -> new HashMap<>() ).put( config.getName(), config );
    }
}
