// Stand-in for the platform's com.inet.report.Engine, written from its callers in this tree.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A report to run: its properties, prompts, data sources and sub-reports. The renderer itself is not part of this
 * stand-in, so an engine holds only what the report's properties and the code that prepares it put into it.
 */
public class Engine {

    private final Properties properties;

    private final Fields fields = new Fields();

    private final DatabaseTables databaseTables = new DatabaseTables();

    private final List<Engine> subReports = new ArrayList<>();

    /**
     * @param properties the properties of the report request (e.g. "report": the report file)
     */
    public Engine( Properties properties ) {
        this.properties = properties;
    }

    /**
     * @return the properties of the report request
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * @return the fields (prompts) of the report
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * @return the data sources of the report
     */
    public DatabaseTables getDatabaseTables() {
        return databaseTables;
    }

    /**
     * @return the number of sub-reports
     */
    public int getSubReportCount() {
        return subReports.size();
    }

    /**
     * @param index the index
     * @return the sub-report at the index
     */
    public Engine getSubReport( int index ) {
        return subReports.get( index );
    }
}
