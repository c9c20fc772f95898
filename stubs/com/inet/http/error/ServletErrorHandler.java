// Stand-in for the platform's com.inet.http.error.ServletErrorHandler, written from its callers in this tree.
package com.inet.http.error;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.http.ClientMessageException;

/**
 * Answers a failed request with an error page.
 */
public class ServletErrorHandler
{
    /**
     * Sends an error page for the error unless the response is already committed: 400 for a
     * {@link ClientMessageException}, else 500.
     * @param request the request
     * @param response the response
     * @param error the error
     */
    public static void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable error )
    {
        if( response.isCommitted() ) {
            return;
        }
        int status = error instanceof ClientMessageException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        try {
            response.reset();
            response.sendError( status, message );
        } catch( IOException | IllegalStateException e ) {
            // the client has gone, nothing left to tell it
        }
    }
}
