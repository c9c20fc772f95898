/*
 * Serves jar files for the client under the /content path from the directory ../Client/content,
 * resolved against the working directory; every other request gets the not-found reply.
 */
package com.inet.helpdesk.servlets;

import com.inet.http.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentServlet extends HttpServlet implements PluginServlet
{

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/content";
    }

    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Input path is restricted to jar and directory")
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        String path = req.getPathInfo();
        File file = null;
        // The path must end in .jar and contain no "..": "/lib/a.jar" maps to
        // ../Client/content/lib/a.jar, while "/../a.jar", "/a.txt" or no path at all go to the
        // else branch.
        if( path != null && path.endsWith( ".jar" ) && !path.contains( ".." ) )
        {
            file = new File( new File( "../Client/content" ), path );
            ServletUtils.sendStaticContent( file, req, res );
        }
        else
        {
            ServletUtils.sendFileNotExist( req, res );
        }
    }
}
