// Stand-in for the platform's com.inet.error.PersistenceException, written from its callers in this tree.
package com.inet.error;

/**
 * Reading or writing stored data failed.
 */
public class PersistenceException extends RuntimeException implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    private int               errorCode;

    /**
     * @param message the message
     */
    public PersistenceException( String message ) {
        super( message );
    }

    /**
     * @param cause the cause
     */
    public PersistenceException( Throwable cause ) {
        super( cause );
    }

    /**
     * Creates the exception with the number of the given error code.
     * @param cause the cause
     * @param code the error code
     * @return the new exception
     */
    public static PersistenceException createWithCode( Throwable cause, ErrorCode code ) {
        PersistenceException ex = new PersistenceException( cause );
        ex.errorCode = code.getErrorCodeNumber();
        return ex;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
