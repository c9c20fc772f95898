package com.inet.helpdesk.plugin;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * all plugin which works on client. There are both help desk and ticket core plugins
 */
class ClientPluginsServlet extends HttpServlet implements PluginServlet {

    @Override
    @Nonnull
    public String getPathSpec() {
        return "/clientplugins";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        if( pathInfo == null ) {
            ServletUtils.sendFileNotExist( req, resp );
            return;
        }
        // Path info starts with a slash, so it is dropped before splitting. For
        // "/helpdesk/js/app.js" the plugin id is "helpdesk" and the file name "js/app.js".
        pathInfo = pathInfo.substring( 1 );
        int idx = pathInfo.indexOf( '/' );
        // "/helpdesk" has no further slash after stripping, so it names no file and is rejected.
        if( idx < 0 ) {
            ServletUtils.sendFileNotExist( req, resp );
            return;
        }
        String pluginId = pathInfo.substring( 0, idx );
        if( !ServerPluginManager.getInstance().isPluginLoaded( pluginId ) ) {
            ServletUtils.sendFileNotExist( req, resp );
            return;
        }
        String fileName = pathInfo.substring( idx + 1 );
        ResourceFile file = ServerPluginManager.getInstance().getPluginFile( pluginId, fileName );
        ServletUtils.sendStaticContent( file, req, resp );
    }
}
