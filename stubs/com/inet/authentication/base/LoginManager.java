// Stand-in for the platform's com.inet.authentication.base.LoginManager, written from its callers in this tree.
package com.inet.authentication.base;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.authentication.LoginProcessor;
import com.inet.plugin.ServerPluginManager;

/**
 * Asks for a login where one is needed. The host authenticates each request and records the login with
 * {@link LoginProcessor#setCurrent(LoginProcessor)}.
 */
public class LoginManager {

    /**
     * Whether the current request has a login; if not, asks the client for HTTP basic authentication.
     * @param request the request
     * @param response the response
     * @return true if a user is logged in; false if the response has been sent
     */
    public static boolean forceLogin( HttpServletRequest request, HttpServletResponse response ) {
        if( LoginProcessor.getCurrent() != null ) {
            return true;
        }
        try {
            response.setHeader( "WWW-Authenticate", "Basic realm=\"helpdesk\", charset=\"UTF-8\"" );
            response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        } catch( IOException | IllegalStateException ex ) {
            // the client has gone or the response is already committed
        }
        return false;
    }

    /**
     * @return true if the start property "login.userCanRegister" is "true"
     */
    public static boolean isUserCanRegister() {
        return Boolean.parseBoolean( ServerPluginManager.getInstance().getStartProperties().getProperty( "login.userCanRegister", "false" ) );
    }
}
