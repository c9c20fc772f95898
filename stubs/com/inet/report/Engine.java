// Stand-in for the platform's com.inet.report.Engine, written from its callers in this tree.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A report to run: its prompts, data sources and sub-reports. The renderer itself is not part of this stand-in, so an
 * engine holds only what the code that prepares it puts into it.
 */
public class Engine {

    private final Fields fields = new Fields();

    private final DatabaseTables databaseTables = new DatabaseTables();

    private final List<Engine> subReports = new ArrayList<>();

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
