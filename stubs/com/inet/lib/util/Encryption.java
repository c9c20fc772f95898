// Stand-in for the platform's com.inet.lib.util.Encryption, written from its callers in this tree.
package com.inet.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads passwords that are stored encoded. The stored form is "enc:" followed by the Base64 of the UTF-8
 * bytes, each XOR-ed with 0x5A. A value without the prefix is taken as stored in plain text.
 */
public class Encryption {

    private static final String PREFIX = "enc:";

    /**
     * Decodes a stored password.
     * @param stored the stored form, can be null
     * @return the password, "" for null
     */
    public static String decrypt( String stored ) {
        if( stored == null ) {
            return "";
        }
        if( !stored.startsWith( PREFIX ) ) {
            return stored;
        }
        byte[] bytes = Base64.getDecoder().decode( stored.substring( PREFIX.length() ) );
        for( int i = 0; i < bytes.length; i++ ) {
            bytes[i] ^= 0x5A;
        }
        return new String( bytes, StandardCharsets.UTF_8 );
    }
}
