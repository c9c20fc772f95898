// Stand-in for the platform's com.inet.plugin.webapi.api.ResponseWriter, written from its callers in this tree.
package com.inet.plugin.webapi.api;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import com.inet.lib.json.Json;

/**
 * Writes the answers of the web API.
 */
public class ResponseWriter
{
    private static final Json JSON = new Json();

    /**
     * Writes the object as JSON.
     * @param response the response
     * @param value the object
     * @throws IOException if writing fails
     */
    public static void json( HttpServletResponse response, Object value ) throws IOException
    {
        response.setStatus( HttpServletResponse.SC_OK );
        response.setContentType( "application/json" );
        response.setCharacterEncoding( "UTF-8" );
        Writer writer = response.getWriter();
        writer.write( JSON.toJson( value ) );
        writer.flush();
    }

    /**
     * Sets the status 403 (forbidden).
     * @param response the response
     */
    public static void forbidden( HttpServletResponse response )
    {
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
    }
}
