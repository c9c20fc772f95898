// Stand-in for the platform's com.inet.http.PluginServlet, written from its callers in this tree.
package com.inet.http;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet of a plug-in that the host serves below its path.
 */
public interface PluginServlet
{
    /**
     * @return the path below which the servlet is served, e.g. "/rpc"
     */
    String getPathSpec();

    /**
     * @param config the servlet configuration
     * @throws ServletException if the servlet can not start
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * @param request the request
     * @param response the response
     * @throws ServletException on servlet errors
     * @throws IOException on I/O errors
     */
    void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;

    /**
     * Called when the servlet is taken out of service.
     */
    void destroy();
}
