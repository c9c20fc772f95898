// Stand-in for the platform's com.inet.lib.json.EncodedWriter, written from its callers in this tree.
package com.inet.lib.json;

import java.io.FilterWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Writes text encoded: Base64 of its UTF-8 bytes. {@link EncodedReader} reads it back. Closing the writer
 * finishes the encoding and closes the stream.
 */
public class EncodedWriter extends FilterWriter {

    /**
     * Writes to the given stream.
     * @param out the stream
     */
    public EncodedWriter( OutputStream out ) {
        super( new OutputStreamWriter( Base64.getEncoder().wrap( out ), StandardCharsets.UTF_8 ) );
    }
}
