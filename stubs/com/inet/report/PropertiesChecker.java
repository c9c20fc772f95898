// Stand-in for the platform's com.inet.report.PropertiesChecker, written from its callers in this tree.
package com.inet.report;

import java.util.Properties;

/**
 * Checks and adjusts the properties of a report request before the report runs.
 */
public interface PropertiesChecker {

    /**
     * @param eng the engine of the report
     * @param props the properties
     * @param req the request
     * @throws ReportException if the request is not allowed
     */
    void checkProperties( Engine eng, Properties props, Object req ) throws ReportException;

    /**
     * @param props the properties of an HTML page request
     * @throws ReportException if the request is not allowed
     */
    void checkHtmlPageProperties( Properties props ) throws ReportException;

    /**
     * @param props the properties, before the engine is created
     * @param req the request
     * @throws ReportException if the request is not allowed
     */
    void checkProperties( Properties props, Object req ) throws ReportException;
}
