// Stand-in for the platform's com.inet.plugin.webapi.api.handler.GenericInfoHandler, written from its callers in this tree.
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A handler for a path token that is a value (e.g. an id). Its sub handlers get that value.
 * @param <T> the type of the value
 * @param <R> the type of the result
 */
public abstract class GenericInfoHandler<T, R>
{
    private final String                             name;

    private final Map<String, RequestHandlerBase<T, ?>> handlers = new ConcurrentHashMap<>();

    /**
     * @param name the name of the value in the path, e.g. "ticketId"
     */
    protected GenericInfoHandler( String name )
    {
        this.name = name;
    }

    /**
     * @param handler a handler for the token after the value
     */
    protected void registerRequestHandler( RequestHandlerBase<T, ?> handler )
    {
        handlers.put( handler.getName(), handler );
    }

    /**
     * @param token the path token
     * @return the value
     */
    public abstract T typeFor( String token );

    /**
     * @return the key of the help page
     */
    public abstract String getHelpPageKey();

    /**
     * Serves a request for the value itself.
     * @param request the request
     * @param response the response
     * @param value the value from the path
     * @param pathTokens the path tokens after the value (empty)
     * @param isPreview true if the request is only a preview
     * @return the result
     * @throws IOException if writing fails
     */
    public abstract R handle( HttpServletRequest request, HttpServletResponse response, T value, List<String> pathTokens, boolean isPreview )
        throws IOException;

    /**
     * Reads the value from the first token and serves the request or hands it to the sub handler that the next token
     * names.
     * @param request the request
     * @param response the response
     * @param pathTokens the path tokens starting with the value
     * @param isPreview true if the request is only a preview
     * @throws IOException if writing fails
     */
    public void dispatch( HttpServletRequest request, HttpServletResponse response, List<String> pathTokens, boolean isPreview ) throws IOException
    {
        T value = typeFor( pathTokens.get( 0 ) );
        List<String> rest = pathTokens.subList( 1, pathTokens.size() );
        if( rest.isEmpty() ) {
            handle( request, response, value, rest, isPreview );
            return;
        }
        RequestHandlerBase<T, ?> handler = handlers.get( rest.get( 0 ) );
        if( handler == null ) {
            RequestHandlerBase.notFound( response );
            return;
        }
        handler.dispatch( request, response, value, rest.subList( 1, rest.size() ), isPreview );
    }
}
