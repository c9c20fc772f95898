// Stand-in for the platform's com.inet.lib.json.JsonException, written from its callers in this tree.
package com.inet.lib.json;

/**
 * Thrown if a JSON text can not be read into the requested type or an object can not be written as JSON.
 */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param cause the cause
     */
    public JsonException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
