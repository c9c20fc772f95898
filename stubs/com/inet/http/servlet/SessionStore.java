// Stand-in for the platform's com.inet.http.servlet.SessionStore, written from its callers in this tree.
package com.inet.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The HTTP request that the current thread serves; set by the host for the time of a request.
 */
public class SessionStore
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * Sets or clears (null) the request of the current thread.
     * @param request the request or null
     */
    public static void setHttpServletRequest( HttpServletRequest request )
    {
        if( request == null ) {
            REQUEST.remove();
        } else {
            REQUEST.set( request );
        }
    }

    /**
     * @return the request of the current thread or null
     */
    public static HttpServletRequest getHttpServletRequest()
    {
        return REQUEST.get();
    }

    /**
     * @return the session of the current request, created if needed; null without a request
     */
    public static HttpSession getHttpSession()
    {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession( true );
    }

    /**
     * @return the remote address of the current request or null
     */
    public static String getRemoteAddr()
    {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getRemoteAddr();
    }
}
