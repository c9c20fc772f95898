/*
 * Serves reports under "/print" through the report plugin servlet, but service first requires a
 * logged-in user and rejects the request otherwise.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to show a report.
 * This servlet is extended to ensure a current logged in user.
 * 
 *
 */
public class PrintServlet extends ReportPluginServlet
{
    private static final long serialVersionUID = 1L;

    @Nonnull
    public String getPathSpec()
    {
        return "/print";
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // A null account ID means no user is logged in, and throwing here keeps super.service from
        // running for that request.
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            throw new AccessDeniedException();
        }
        super.service( request, response );
    }
}
