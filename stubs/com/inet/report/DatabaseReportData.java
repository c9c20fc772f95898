// Stand-in for the platform's com.inet.report.DatabaseReportData, written from its callers in this tree.
package com.inet.report;

/**
 * The data factory of a data source that reads from a database of its own (not a connection to the helpdesk).
 */
public interface DatabaseReportData {
}
