// Stand-in for the platform's com.inet.lib.util.Encryption, written from its callers in this tree.
package com.inet.lib.util;

/**
 * Reads stored passwords. The configuration stand-in stores a password as it is given, so the stored form is the
 * password.
 */
public class Encryption {

    /**
     * Decodes a stored password.
     * @param stored the stored form, can be null
     * @return the password, "" for null
     */
    public static String decrypt( String stored ) {
        return stored == null ? "" : stored;
    }
}
