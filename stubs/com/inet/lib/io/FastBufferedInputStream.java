// Stand-in for the platform's com.inet.lib.io.FastBufferedInputStream, written from its callers in this tree.
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered input stream.
 */
public class FastBufferedInputStream extends BufferedInputStream {

    /**
     * Buffers the given stream.
     * @param in the stream to read from
     */
    public FastBufferedInputStream( InputStream in ) {
        super( in, 65536 );
    }
}
