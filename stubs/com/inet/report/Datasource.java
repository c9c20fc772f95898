// Stand-in for the platform's com.inet.report.Datasource, written from its callers in this tree.
package com.inet.report;

import java.sql.Connection;

/**
 * A data source of a report: the name of its configuration and the connection it reads from.
 */
public class Datasource {

    private String dataSourceConfigurationName;

    private String host;

    private Object dataFactory;

    private Connection connection;

    /**
     * @return the name of the data source configuration
     */
    public String getDataSourceConfigurationName() {
        return dataSourceConfigurationName;
    }

    /**
     * @return the database host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return what supplies the data
     */
    public Object getDataFactory() {
        return dataFactory;
    }

    /**
     * @param connection the connection to read from
     */
    public void setConnection( Connection connection ) {
        this.connection = connection;
    }
}
