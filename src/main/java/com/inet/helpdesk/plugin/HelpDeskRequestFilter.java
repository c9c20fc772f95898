package com.inet.helpdesk.plugin;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.ticketmanager.internal.util.PerformanceCheck;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Passes every request on and afterwards clears what the helpdesk keeps per thread during a request
 * (the timing of ticket loading, a transaction connection), so a pooled request thread starts the next
 * request without it.
 */
public class HelpDeskRequestFilter implements Filter
{
    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        // Nothing to do
    }

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        try
        {
            chain.doFilter( request, response );
        }
        finally
        {
            // In finally so that a failed request clears them too. Otherwise the next request on
            // this pooled thread would find the old timing and transaction connection.
            PerformanceCheck.GETTICKETS.remove();
            ConnectionFactory.setCurrentConnectionWithTransaction( null );
        }
    }

    @Override
    public void destroy()
    {
        // Nothing to do
    }
}
