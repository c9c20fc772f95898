// Stand-in for the platform's com.inet.lib.io.UTF8StreamWriter, written from its callers in this tree.
package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes text as UTF-8 to a stream.
 */
public class UTF8StreamWriter extends OutputStreamWriter {

    /**
     * Writes to the given stream.
     * @param out the stream
     */
    public UTF8StreamWriter( OutputStream out ) {
        super( out, StandardCharsets.UTF_8 );
    }
}
