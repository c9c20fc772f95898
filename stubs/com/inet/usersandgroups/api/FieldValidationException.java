// Stand-in for the platform's com.inet.usersandgroups.api.FieldValidationException, written from its callers in this tree.
package com.inet.usersandgroups.api;

/**
 * Thrown when a value does not pass the validation of its field.
 */
public class FieldValidationException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public FieldValidationException( String message ) {
        super( message );
    }

    /**
     * @param message the reason
     * @param cause the cause
     */
    public FieldValidationException( String message, Throwable cause ) {
        super( message, cause );
    }
}
