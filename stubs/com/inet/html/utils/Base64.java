// Stand-in for the platform's com.inet.html.utils.Base64, written from its callers in this tree.
package com.inet.html.utils;

/**
 * Base64 encoding.
 */
public class Base64 {

    /**
     * @param bytes the data
     * @return the data in Base64, without line breaks
     */
    public static String encodeBytes( byte[] bytes ) {
        return java.util.Base64.getEncoder().encodeToString( bytes );
    }
}
