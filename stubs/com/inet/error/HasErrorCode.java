// Stand-in for the platform's com.inet.error.HasErrorCode, written from its callers in this tree.
package com.inet.error;

/**
 * An exception that carries the number of an {@link ErrorCode}.
 */
public interface HasErrorCode {

    /**
     * @return the number of the error code
     */
    int getErrorCode();
}
