// Stand-in for the platform's com.inet.shared.servlet.PortChecker, written from its callers in this tree.
package com.inet.shared.servlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Finds out whether a port is free.
 */
public class PortChecker {

    /**
     * Whether a server could listen on the port of the loopback address.
     * @param port the port
     * @return true if the port is free
     */
    public boolean isAvailable( int port ) {
        if( port <= 0 || port > 65535 ) {
            return false;
        }
        try( ServerSocket socket = new ServerSocket( port, 1, InetAddress.getLoopbackAddress() ) ) {
            return true;
        } catch( IOException e ) {
            return false;
        }
    }
}
