// Stand-in for the platform's com.inet.report.Datasource, written from its callers in this tree.
package com.inet.report;

import java.sql.Connection;

/**
 * A data source of a report: the name of its configuration and the connection it reads from.
 */
public class Datasource {

    private final String dataSourceConfigurationName;

    private Connection connection;

    Datasource( String dataSourceConfigurationName ) {
        this.dataSourceConfigurationName = dataSourceConfigurationName;
    }

    /**
     * @return the name of the data source configuration
     */
    public String getDataSourceConfigurationName() {
        return dataSourceConfigurationName;
    }

    /**
     * @return the database host; a report file of the stand-in names none, so null
     */
    public String getHost() {
        return null;
    }

    /**
     * @return what supplies the data; a report file of the stand-in names none, so null
     */
    public Object getDataFactory() {
        return null;
    }

    /**
     * @param connection the connection to read from
     */
    public void setConnection( Connection connection ) {
        this.connection = connection;
    }

    /**
     * @return the connection to read from, null if none was set
     */
    public Connection getConnection() {
        return connection;
    }
}
