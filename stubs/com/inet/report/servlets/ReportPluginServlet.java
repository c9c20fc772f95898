// Stand-in for the platform's com.inet.report.servlets.ReportPluginServlet, written from its callers in this tree.
package com.inet.report.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;

/**
 * Serves report requests: the request parameters become the report properties, the registered
 * {@link PropertiesChecker}s check them, and the engine factory of the {@link Cache} creates and prepares the engine.
 * The report renderer is not part of this stand-in, so the answer (text/plain) is what the prepared engine holds: each
 * prompt with the default values of its value provider, each data source with the database of the connection bound
 * to it, then each sub-report indented. A {@link ReportException} answers 400 with its message.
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
        Engine engine;
        try {
            for( PropertiesChecker checker : ServerPluginManager.getInstance().get( PropertiesChecker.class ) ) {
                checker.checkProperties( props, request );
            }
            engine = Cache.getEngineFactory().createEngine( props );
            for( PropertiesChecker checker : ServerPluginManager.getInstance().get( PropertiesChecker.class ) ) {
                checker.checkProperties( engine, props, request );
            }
        } catch( ReportException e ) {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            return;
        }
        StringBuilder answer = new StringBuilder();
        describe( engine, "", answer );
        response.setContentType( "text/plain; charset=UTF-8" );
        response.getWriter().write( answer.toString() );
    }

    private static void describe( Engine engine, String indent, StringBuilder out ) throws ServletException {
        Fields fields = engine.getFields();
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            PromptField prompt = fields.getPromptField( i );
            out.append( indent ).append( "prompt " ).append( prompt.getPlaceholderName() ).append( '\n' );
            if( prompt.getDefaultValueProvider() != null ) {
                prompt.getDefaultValueProvider().getDefaultValues( value -> {
                    out.append( indent ).append( "  " ).append( value.getValue() ).append( ": " ).append( value.getDescription() ).append( '\n' );
                    return Boolean.TRUE;
                } );
            }
        }
        DatabaseTables tables = engine.getDatabaseTables();
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            Datasource ds = tables.getDatasource( i );
            // the request ends with this answer, so the connection bound to the data source is closed once named
            try( Connection con = ds.getConnection() ) {
                out.append( indent ).append( "datasource " ).append( ds.getDataSourceConfigurationName() )
                   .append( con == null ? ": not bound" : ": bound to " + con.getCatalog() ).append( '\n' );
            } catch( SQLException e ) {
                throw new ServletException( e );
            }
        }
        for( int i = 0; i < engine.getSubReportCount(); i++ ) {
            out.append( indent ).append( "subreport " ).append( i + 1 ).append( '\n' );
            describe( engine.getSubReport( i ), indent + "  ", out );
        }
    }
}
