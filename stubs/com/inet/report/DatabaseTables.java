// Stand-in for the platform's com.inet.report.DatabaseTables, written from its callers in this tree.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sources of a report.
 */
public class DatabaseTables {

    private final List<Datasource> datasources = new ArrayList<>();

    DatabaseTables( List<String> names ) {
        for( String name : names ) {
            datasources.add( new Datasource( name ) );
        }
    }

    /**
     * @return the number of data sources
     */
    public int getDatasourceCount() {
        return datasources.size();
    }

    /**
     * @param index the index
     * @return the data source at the index
     */
    public Datasource getDatasource( int index ) {
        return datasources.get( index );
    }
}
