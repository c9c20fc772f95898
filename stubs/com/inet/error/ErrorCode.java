// Stand-in for the platform's com.inet.error.ErrorCode, written from its callers in this tree.
package com.inet.error;

/**
 * An error kind with a number.
 */
public interface ErrorCode {

    /**
     * @return the number of this error kind
     */
    int getErrorCodeNumber();

    /**
     * Throws the given exception as it is, also a checked one, without declaring it.
     * @param th the exception
     */
    static void throwAny( Throwable th ) {
        ErrorCode.<RuntimeException>sneakyThrow( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> void sneakyThrow( Throwable th ) throws T {
        throw (T)th;
    }
}
