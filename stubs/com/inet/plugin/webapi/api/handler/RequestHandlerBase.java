// Stand-in for the platform's com.inet.plugin.webapi.api.handler.RequestHandlerBase, written from its callers in this tree.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

/**
 * The base of the web API request handlers: a handler is found by its name as a path token.
 * @param <I> the type of the value the handler gets from the path before it
 * @param <O> the type of the result
 */
public abstract class RequestHandlerBase<I, O>
{
    private static final Json JSON = new Json();

    private final String      name;

    /**
     * @param name the path token of the handler
     */
    protected RequestHandlerBase( String name )
    {
        this.name = name;
    }

    /**
     * @return the path token of the handler
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the key of the help page
     */
    public abstract String getHelpPageKey();

    /**
     * Serves the request or hands it on to the handler that the remaining path names.
     * @param request the request
     * @param response the response
     * @param input the value from the path before this handler, null if none
     * @param pathTokens the path tokens after the name of this handler
     * @param isPreview true if the request is only a preview
     * @return the result or null if the path named nothing
     * @throws IOException if writing fails
     */
    public abstract O dispatch( HttpServletRequest request, HttpServletResponse response, I input, List<String> pathTokens, boolean isPreview )
        throws IOException;

    /**
     * Reads the JSON body of the request; of a multipart request the first part that is no "attachment" part.
     * @param <T> the type
     * @param request the request
     * @param type the type
     * @return the object
     * @throws IOException if reading fails
     * @throws ClientMessageException if the body is missing or not JSON of the type
     */
    protected <T> T jsonFromRequest( HttpServletRequest request, Class<T> type ) throws IOException
    {
        String body = null;
        String contentType = request.getContentType();
        if( contentType != null && contentType.toLowerCase().startsWith( "multipart/" ) ) {
            try {
                for( Part part : request.getParts() ) {
                    if( part.getName() != null && !part.getName().startsWith( "attachment" ) ) {
                        try( InputStream in = part.getInputStream() ) {
                            body = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                        }
                        break;
                    }
                }
            } catch( ServletException e ) {
                throw new ClientMessageException( "Invalid multipart request: " + e.getMessage() );
            }
        } else {
            try( InputStream in = request.getInputStream() ) {
                body = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        if( body == null || body.trim().isEmpty() ) {
            throw new ClientMessageException( "The request has no JSON data." );
        }
        try {
            T result = JSON.fromJson( body, type );
            if( result == null ) {
                throw new ClientMessageException( "The request has no JSON data." );
            }
            return result;
        } catch( JsonException e ) {
            throw new ClientMessageException( "The request data is not valid: " + e.getMessage() );
        }
    }

    /**
     * Answers 404.
     * @param response the response
     * @throws IOException if writing fails
     */
    static void notFound( HttpServletResponse response ) throws IOException
    {
        if( !response.isCommitted() ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
        }
    }
}
