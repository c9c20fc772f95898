/*
 * Advertises the HelpDesk service over multicast DNS as service type "_inethelpdesk._tcp", with an
 * empty path spec.
 */
package com.inet.helpdesk.servlets;

import com.inet.http.MDNSServletService;

import javax.annotation.Nonnull;

/**
 * Servlet to publish the HelpDesk service.<br>
 */
public class MulticastServlet implements MDNSServletService {
    /**
    * {@inheritDoc}
    */
    @Override
    @Nonnull
    public String getMDNSServiceType() {
        return "_inethelpdesk._tcp";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    @Nonnull
    public String getPathSpec() {
        return "";
    }

}
