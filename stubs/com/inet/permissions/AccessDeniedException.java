// Stand-in for the platform's com.inet.permissions.AccessDeniedException, written from its callers in this tree.
package com.inet.permissions;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * Thrown when the current user lacks a permission or may not access something.
 */
public class AccessDeniedException extends RuntimeException implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    private final int         code;

    /**
     * Access denied without further reason.
     */
    public AccessDeniedException() {
        this( "Access denied." );
    }

    /**
     * @param message the reason
     */
    public AccessDeniedException( String message ) {
        this( message, BaseErrorCode.forbidden );
    }

    /**
     * @param permission the missing permission
     */
    public AccessDeniedException( Permission permission ) {
        this( "Access denied: the permission \"" + permission.getDisplayName() + "\" is missing." );
    }

    /**
     * @param message the reason
     * @param code the error code
     */
    public AccessDeniedException( String message, ErrorCode code ) {
        super( message );
        this.code = code.getErrorCodeNumber();
    }

    @Override
    public int getErrorCode() {
        return code;
    }
}
