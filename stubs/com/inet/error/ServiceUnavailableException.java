// Stand-in for the platform's com.inet.error.ServiceUnavailableException, written from its callers in this tree.
package com.inet.error;

/**
 * A service that is needed is not available at the moment.
 */
public class ServiceUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception without a message.
     */
    public ServiceUnavailableException() {
        super();
    }

    /**
     * @param message the message
     */
    public ServiceUnavailableException( String message ) {
        super( message );
    }
}
