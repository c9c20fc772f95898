// Stand-in for the platform's com.inet.lib.json.EncodedReader, written from its callers in this tree.
package com.inet.lib.json;

import java.io.ByteArrayInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads a request body as UTF-8 text. A body in the form that {@link EncodedWriter} writes (Base64 of the
 * UTF-8 text) is decoded; a body that starts like plain JSON is read as it is.
 */
public class EncodedReader extends FilterReader {

    /**
     * Reads from the given stream.
     * @param in the stream
     * @throws IOException if the start of the stream can not be read
     */
    public EncodedReader( InputStream in ) throws IOException {
        super( new InputStreamReader( decode( in ), StandardCharsets.UTF_8 ) );
    }

    private static InputStream decode( InputStream in ) throws IOException {
        PushbackInputStream pushback = new PushbackInputStream( in, 1 );
        int first = pushback.read();
        while( first == ' ' || first == '\t' || first == '\r' || first == '\n' ) {
            first = pushback.read();
        }
        if( first < 0 ) {
            return new ByteArrayInputStream( new byte[0] );
        }
        pushback.unread( first );
        if( first == '{' || first == '[' || first == '"' ) {
            return pushback;
        }
        return Base64.getMimeDecoder().wrap( pushback );
    }
}
