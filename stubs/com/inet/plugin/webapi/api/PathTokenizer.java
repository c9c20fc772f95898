// Stand-in for the platform's com.inet.plugin.webapi.api.PathTokenizer, written from its callers in this tree.
package com.inet.plugin.webapi.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a request path into its tokens.
 */
public class PathTokenizer
{
    /**
     * @param path a path like "/ticket/12/steps", can be null
     * @return the decoded, non-empty tokens, e.g. [ticket, 12, steps]
     */
    public static List<String> convertPathToTokens( String path )
    {
        List<String> tokens = new ArrayList<>();
        if( path == null ) {
            return tokens;
        }
        for( String token : path.split( "/" ) ) {
            if( !token.isEmpty() ) {
                tokens.add( URLDecoder.decode( token, StandardCharsets.UTF_8 ) );
            }
        }
        return tokens;
    }
}
