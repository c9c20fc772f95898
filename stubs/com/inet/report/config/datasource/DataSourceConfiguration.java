// Stand-in for the platform's com.inet.report.config.datasource.DataSourceConfiguration, written from its callers in this tree.
package com.inet.report.config.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named data source configuration: database class, JDBC driver, URL, user, password and further properties.
 * It counts once it is saved in a scope.
 */
public class DataSourceConfiguration {

    private final String name;

    private String databaseClassname;

    private String driverClassname;

    private String url;

    private String user;

    private String password;

    private boolean savePassword;

    private final Map<String, String> properties = new LinkedHashMap<>();

    DataSourceConfiguration( String name ) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * @param databaseClassname the report engine's database class
     */
    public void setDatabaseClassname( String databaseClassname ) {
        this.databaseClassname = databaseClassname;
    }

    /**
     * @param driverClassname the JDBC driver class
     */
    public void setDriverClassname( String driverClassname ) {
        this.driverClassname = driverClassname;
    }

    /**
     * @param url the JDBC URL; {name} is replaced by the property of that name
     */
    public void setUrl( String url ) {
        this.url = url;
    }

    /**
     * @param user the database user
     */
    public void setUser( String user ) {
        this.user = user;
    }

    /**
     * @param password the database password
     */
    public void setPassword( String password ) {
        this.password = password;
    }

    /**
     * @param savePassword whether the password is saved with the configuration
     */
    public void setSavePassword( boolean savePassword ) {
        this.savePassword = savePassword;
    }

    /**
     * @param key the name of the property
     * @param value the value
     */
    public void addProperty( String key, String value ) {
        properties.put( key, value );
    }

    /**
     * Saves the configuration in the scope.
     * @param scope the scope
     */
    public void save( int scope ) {
        DataSourceConfigurationManager.store( this, scope );
    }
}
