/*
 * On each login, writes client information to the user account. It stores the client's host name,
 * but only when the remote address lies in a subnet of this server's interface, and it stores the
 * `User-Agent` header as client details. The request values are read on the calling thread; the
 * name resolution and the account update run later on the common `ForkJoinPool`. As a result,
 * `userLoggedIn` returns without waiting for them.
 */
package com.inet.helpdesk.login;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.NetworkFunctions;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Sets the computer name to the user account if the remote address is in the same subnet as the current computer.
 */
public class ComputerNameSetter implements LoginListener {

    /**
     * {@inheritDoc}
     */
    public void userLoggedIn( @Nonnull UserAccount user, @Nonnull LoginProcessor loginProcessor ) {
        // Captured before the hand-off; the pool thread uses only these values, not
        // `SessionStore`.
        String remoteAddress = SessionStore.getRemoteAddr();
        HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
        // With no request available, client details are stored as an empty string.
        String clientDetails = httpServletRequest != null ? httpServletRequest.getHeader( "User-Agent" ) : null;
        ForkJoinPool.commonPool().execute( () -> {
            MutableUserData userData = new MutableUserData();
            new ServerOptions();
            // When this option bit is set, no computer name is written, but client details still
            // are.
            if( !ServerOptions.isOptionSet( 16384 ) ) {
                // Starts as the raw address, so if resolution throws `UnknownHostException` the
                // address itself is stored as the name.
                String computerName = remoteAddress;
                InetAddress remoteInetAddress = null;
                try {
                    remoteInetAddress = InetAddress.getByName( remoteAddress );
                    boolean isSameSubnetMask = isSameSubnet( remoteInetAddress );
                    if( isSameSubnetMask ) {
                        // `getHostName` does a reverse lookup; if that lookup fails, it returns
                        // the address text.
                        computerName = remoteInetAddress.getHostName();
                    } else {
                        // An empty name leaves the computer name field out of the update.
                        computerName = "";
                    }

                } catch( UnknownHostException e ) {
                    HDLogger.error( e );
                }

                // The null check matters because resolving a null host gives the loopback address,
                // which would otherwise pass the subnet test.
                if( remoteAddress != null && computerName != null && !computerName.isEmpty() ) {
                    userData.put( HDUsersAndGroups.FIELD_COMPUTER_NAME, computerName );
                }
            }

            userData.put( HDUsersAndGroups.FIELD_CLIENT_DETAILS, clientDetails == null ? "" : clientDetails );

            // One update per login, holding whichever fields were put above.
            UserManager.getInstance().updateUserData( user.getID(), userData );
        } );
    }

    private boolean isSameSubnet( InetAddress remoteInetAddress ) {
        // A loopback client runs on this machine, so it counts as the same subnet.
        if( remoteInetAddress.isLoopbackAddress() ) {
            return true;
        }
        boolean isSameSubnetMask = false;
        byte[] remoteAddressBytes = remoteInetAddress.getAddress();
        // Only the interface that carries the local host address is compared; other interfaces are
        // not.
        InetAddress localHost = NetworkFunctions.getLocalHost();
        NetworkInterface networkInterface = null;
        try {
            networkInterface = NetworkInterface.getByInetAddress( localHost );
            if( networkInterface == null ) {
                HDLogger.debug( "no network interface found" );
                return false;
            }
            List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
            if( interfaceAddresses == null ) {
                HDLogger.debug( "no network interface addresses found" );
                return false;
            }
            for( InterfaceAddress ip : interfaceAddresses ) {
                byte[] networkAddress = ip.getAddress().getAddress();
                // IPv4 addresses have 4 bytes and IPv6 addresses have 16, so only entries of the
                // remote address's family are compared.
                if( networkAddress.length != remoteAddressBytes.length ) {
                    continue;
                }
                int prefix = ip.getNetworkPrefixLength();
                boolean isSame = true;
                // Compares whole bytes only, so the remaining bits of a prefix like /20 are
                // ignored; addresses of the other IP family are skipped above.
                for( int i = 0; i < prefix / 8; i++ ) {
                    if( networkAddress[i] != remoteAddressBytes[i] ) {
                        isSame = false;
                        break;
                    }
                }
                if( isSame ) {
                    isSameSubnetMask = true;
                    break;
                }
            }
        } catch( SocketException e ) {
            // A socket error is logged, and the result stays false.
            HDLogger.error( e );
        }
        return isSameSubnetMask;
    }

}
