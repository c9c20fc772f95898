// Stand-in for the platform's com.inet.report.ReportException, written from its callers in this tree.
package com.inet.report;

/**
 * An error of the report engine.
 */
public class ReportException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * @param message the message
     * @param errorCode the code of the error
     */
    public ReportException( String message, int errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }
}
