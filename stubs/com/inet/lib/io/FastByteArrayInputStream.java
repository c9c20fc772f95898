// Stand-in for the platform's com.inet.lib.io.FastByteArrayInputStream, written from its callers in this tree.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream over a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    /**
     * Reads the given bytes; the array is not copied.
     * @param buf the bytes
     */
    public FastByteArrayInputStream( byte[] buf ) {
        super( buf );
    }
}
