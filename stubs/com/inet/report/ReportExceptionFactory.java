// Stand-in for the platform's com.inet.report.ReportExceptionFactory, written from its callers in this tree.
package com.inet.report;

/**
 * Creates report exceptions.
 */
public class ReportExceptionFactory {

    private ReportExceptionFactory() {
    }

    /**
     * @param cause the cause
     * @return a report exception with the cause's message and the cause
     */
    public static ReportException createReportExceptionWithCause( Throwable cause ) {
        ReportException ex = new ReportException( String.valueOf( cause.getMessage() ), 0 );
        ex.initCause( cause );
        return ex;
    }
}
