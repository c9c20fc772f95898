// Stand-in for the platform's com.inet.plugin.webapi.api.handler.RequestHandlerGenericBase, written from its callers in this tree.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A handler that serves its own path and hands longer paths to a generic handler.
 * @param <I> the type of the value from the path before the handler
 * @param <O> the type of the result
 * @param <G> the type of the value that the generic handler reads from the next token
 */
public abstract class RequestHandlerGenericBase<I, O, G> extends RequestHandlerBase<I, O>
{
    private GenericInfoHandler<G, ?> genericHandler;

    /**
     * @param name the path token of the handler
     */
    protected RequestHandlerGenericBase( String name )
    {
        super( name );
    }

    /**
     * @param handler the handler for the path tokens after this one
     */
    protected void setGenericRequestHandler( GenericInfoHandler<G, ?> handler )
    {
        this.genericHandler = handler;
    }

    /**
     * Serves a request for the path of this handler.
     * @param request the request
     * @param response the response
     * @param input the value from the path before this handler, null if none
     * @param pathTokens the path tokens after the name of this handler (empty)
     * @param isPreview true if the request is only a preview
     * @return the result
     * @throws IOException if writing fails
     */
    public abstract O handle( HttpServletRequest request, HttpServletResponse response, I input, List<String> pathTokens, boolean isPreview )
        throws IOException;

    @Override
    public O dispatch( HttpServletRequest request, HttpServletResponse response, I input, List<String> pathTokens, boolean isPreview ) throws IOException
    {
        if( pathTokens.isEmpty() ) {
            return handle( request, response, input, pathTokens, isPreview );
        }
        if( genericHandler != null ) {
            genericHandler.dispatch( request, response, pathTokens, isPreview );
        } else {
            notFound( response );
        }
        return null;
    }
}
