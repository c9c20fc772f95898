// Stand-in for the platform's com.inet.plugin.webapi.api.handler.RequestHandler, written from its callers in this tree.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A handler at the end of a path.
 * @param <I> the type of the value from the path before the handler
 * @param <O> the type of the result
 */
public abstract class RequestHandler<I, O> extends RequestHandlerBase<I, O>
{
    /**
     * @param name the path token of the handler
     */
    protected RequestHandler( String name )
    {
        super( name );
    }

    /**
     * Serves the request and writes the response.
     * @param request the request
     * @param response the response
     * @param input the value from the path before this handler, null if none
     * @param isPreview true if the request is only a preview
     * @return the result
     * @throws IOException if writing fails
     */
    public abstract O handle( HttpServletRequest request, HttpServletResponse response, I input, boolean isPreview ) throws IOException;

    @Override
    public O dispatch( HttpServletRequest request, HttpServletResponse response, I input, List<String> pathTokens, boolean isPreview ) throws IOException
    {
        if( !pathTokens.isEmpty() ) {
            notFound( response );
            return null;
        }
        return handle( request, response, input, isPreview );
    }
}
