// Stand-in for the platform's com.inet.lib.util.NetworkFunctions, written from its callers in this tree.
package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about this machine on the network.
 */
public class NetworkFunctions {

    /**
     * The address of this machine.
     * @return the local host, or the loopback address if the name of this machine can not be resolved
     */
    public static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch( UnknownHostException e ) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * The name of this machine.
     * @return the host name
     */
    public static String getLocalHostName() {
        return getLocalHost().getHostName();
    }
}
