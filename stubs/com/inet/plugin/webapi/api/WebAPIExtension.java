// Stand-in for the platform's com.inet.plugin.webapi.api.WebAPIExtension, written from its callers in this tree.
package com.inet.plugin.webapi.api;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.error.HasErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.GenericInfoHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * An extension of the web API below the path token {@link #getExtensionName()}. It holds its request handlers by path
 * token; a token that names no handler goes to the generic handler, which turns it into a value of type T.
 * @param <T> the type of the value that the generic handler reads from the path
 */
public abstract class WebAPIExtension<T> implements NamedExtension
{
    private final Map<String, RequestHandlerBase<?, ?>> handlers = new ConcurrentHashMap<>();

    private GenericInfoHandler<T, ?>                    genericHandler;

    /**
     * @param handler a handler, found by its name as the first path token
     */
    public void registerRequestHandler( RequestHandlerBase<?, ?> handler )
    {
        handlers.put( handler.getName(), handler );
    }

    /**
     * @param handler the handler for first path tokens that name no registered handler
     */
    protected void setGenericRequestHandler( GenericInfoHandler<T, ?> handler )
    {
        this.genericHandler = handler;
    }

    /**
     * @param request the request
     * @param pathTokens the path tokens after the extension name
     * @return the permission the current user needs, null if none
     */
    public abstract Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens );

    /**
     * @return the display name
     */
    public abstract String extensionDisplayName();

    /**
     * @return the description
     */
    public abstract String extensionDescription();

    /**
     * @return the key of the help page
     */
    public abstract String getHelpPageKey();

    /**
     * @return the icon or null
     */
    public abstract URL getIconURL();

    /**
     * Serves a request (called by the host's web API servlet): checks the required permission, then hands the request to
     * the handler that the path names. Unknown paths get 404, client errors (a ClientMessageException or an exception
     * with an error code) 400.
     * @param request the request
     * @param response the response
     * @param pathTokens the path tokens after the extension name
     * @param isPreview true if the request is only a preview for the documentation
     * @throws IOException if writing fails
     */
    public void dispatch( HttpServletRequest request, HttpServletResponse response, List<String> pathTokens, boolean isPreview ) throws IOException
    {
        try {
            Permission permission = getRequiredPermission( request, pathTokens );
            if( permission != null ) {
                UserAccount user = UserManager.getInstance().getCurrentUserAccount();
                if( user == null || !SystemPermissionChecker.hasAnyPermission( user, permission ) ) {
                    ResponseWriter.forbidden( response );
                    return;
                }
            }
            if( pathTokens.isEmpty() ) {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            RequestHandlerBase<?, ?> handler = handlers.get( pathTokens.get( 0 ) );
            if( handler != null ) {
                handler.dispatch( request, response, null, pathTokens.subList( 1, pathTokens.size() ), isPreview );
            } else if( genericHandler != null ) {
                genericHandler.dispatch( request, response, pathTokens, isPreview );
            } else {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
            }
        } catch( Exception e ) {
            // a refusal for the user; an access denied goes to the host, other errors as they are
            if( !( e instanceof ClientMessageException || e instanceof HasErrorCode ) || e instanceof AccessDeniedException ) {
                throw e;
            }
            if( !response.isCommitted() && response.getStatus() != HttpServletResponse.SC_FORBIDDEN ) {
                response.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            }
        }
    }
}
