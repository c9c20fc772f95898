// Stand-in for the platform's com.inet.report.servlets.ReportPluginServlet, written from its callers in this tree.
package com.inet.report.servlets;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;

/**
 * Serves report requests: the request parameters become the report properties, the registered
 * {@link PropertiesChecker}s check them, and the engine factory of the {@link Cache} creates and prepares the engine.
 * The report renderer is not part of this stand-in, so the request then ends with 501 Not Implemented.
 */
public abstract class ReportPluginServlet extends HttpServlet implements PluginServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        Properties props = new Properties();
        for( Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            props.setProperty( name, request.getParameter( name ) );
        }
        try {
            for( PropertiesChecker checker : ServerPluginManager.getInstance().get( PropertiesChecker.class ) ) {
                checker.checkProperties( props, request );
            }
            Engine engine = Cache.getEngineFactory().createEngine( props );
            for( PropertiesChecker checker : ServerPluginManager.getInstance().get( PropertiesChecker.class ) ) {
                checker.checkProperties( engine, props, request );
            }
        } catch( ReportException e ) {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            return;
        }
        response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "Reports can not be rendered on this server." );
    }
}
