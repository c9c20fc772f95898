// Stand-in for the platform's com.inet.http.MDNSServletService, written from its callers in this tree.
package com.inet.http;

/**
 * A service that the host announces by multicast DNS.
 */
public interface MDNSServletService
{
    /**
     * @return the DNS-SD service type, e.g. "_name._tcp"
     */
    String getMDNSServiceType();

    /**
     * @return the path of the service
     */
    String getPathSpec();
}
