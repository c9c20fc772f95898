// Stand-in for the platform's com.inet.error.BaseErrorCode, written from its callers in this tree.
package com.inet.error;

/**
 * The platform's own error kinds.
 */
public enum BaseErrorCode implements ErrorCode {
    /** no user is logged in */
    UserNotLoggedIn( 401 ),
    /** the request needs a logged in user */
    UserLoginRequired( 402 ),
    /** the user has no permission */
    forbidden( 403 ),
    /** the user has no access or the thing does not exist */
    AccessDeniedOrFileNotExists( 404 );

    private final int number;

    private BaseErrorCode( int number ) {
        this.number = number;
    }

    @Override
    public int getErrorCodeNumber() {
        return number;
    }
}
