/*
 * Serves static files of the "reporting" plugin under the /viewer path. The path after /viewer,
 * minus one leading slash, is checked and then looked up as a plugin file; an invalid path or a
 * missing file gets the not-found response.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the legacy plugin client classes.
 */
class ViewerPluginServlet implements PluginServlet
{
    static final String PLUGIN_ID= "reporting";

    @Nonnull
    @Override
    public String getPathSpec()
    {
        // Requests under this path spec reach service, and getPathInfo returns the rest of the
        // path.
        return "/viewer";
    }

    /**
     * The servlet keeps no state, so there is nothing to set up here or release in destroy.
     */
    @Override
    public void init( ServletConfig servletConfig ) throws ServletException
    {

    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        String pluginContentPath= extractPluginContentPathFrom( request );
        if( isPluginContentPathValid( pluginContentPath ) ) sendPluginContent( pluginContentPath, request, response );
        else ServletUtils.sendFileNotExist( request, response );
    }

    @Override
    public void destroy()
    {

    }

    private String extractPluginContentPathFrom( HttpServletRequest request )
    {
        String pathInfo = request.getPathInfo();
        if( pathInfo != null && pathInfo.startsWith( "/" ) )
        {
            // Only one leading slash is stripped; "/js/a.js" becomes "js/a.js", while "//x"
            // becomes "/x".
            pathInfo= pathInfo.substring( 1 );
        }
        return pathInfo;
    }

    private boolean isPluginContentPathValid( String pluginContentPath )
    {
        // Rejects a missing, blank or still slash-prefixed path; for example "/x" left over from
        // "//x" is refused before any lookup.
        return pluginContentPath != null && !pluginContentPath.trim().isEmpty() && !pluginContentPath.startsWith( "/" );
    }

    private void sendPluginContent( String pluginContentPath, HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        ServerPluginManager manager= ServerPluginManager.getInstance();
        // The file is looked up only within the reporting plugin's resources.
        ResourceFile file = manager.getPluginFile( PLUGIN_ID, pluginContentPath );

        if( file != null ) ServletUtils.sendStaticContent( file, request, response );
        else ServletUtils.sendFileNotExist( request, response );
    }
}
