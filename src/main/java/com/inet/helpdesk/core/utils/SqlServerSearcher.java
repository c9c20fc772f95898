/*
 * Finds SQL Server instances on the local networks. It broadcasts a one-byte request to the SQL
 * Server Browser port on the broadcast address of each interface that is up. It then reads replies
 * on the same socket until about 1.5 seconds have passed. generateList sends and receives;
 * addInstance parses the text of one instance and adds an entry only if its host and port pair is
 * new, so an answer heard through several interfaces counts once. Any exception ends the search
 * and is logged at debug level, and the entries collected so far are still returned.
 */
package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.core.HDLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds the MS SQL Servers of the local networks: asks the SQL Server Browser service (UDP port 1434)
 * on the broadcast address of every network interface and collects the answers.
 */
public class SqlServerSearcher
{
    private static final int BROWSER_PORT   = 1434;

    /** the request for the list of all instances */
    private static final byte CLNT_BCAST_EX = 0x02;

    /** how long answers are collected */
    private static final int WAIT_MILLIS    = 1500;

    /**
     * Returns the servers that answered: one entry per instance with the host, and the TCP port or, if
     * the instance gives none, the instance name.
     *
     * @return the found servers, empty if none answered
     */
    public static DatabaseConfigInfoList generateList()
    {
        DatabaseConfigInfoList list = new DatabaseConfigInfoList();
        try( DatagramSocket socket = new DatagramSocket() )
        {
            socket.setBroadcast( true );
            for( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
            {
                if( !ni.isUp() )
                {
                    continue;
                }
                for( InterfaceAddress address : ni.getInterfaceAddresses() )
                {
                    InetAddress broadcast = address.getBroadcast();
                    // IPv6 addresses have no broadcast address, so they get no request.
                    if( broadcast != null )
                    {
                        socket.send( new DatagramPacket( new byte[] { CLNT_BCAST_EX }, 1, broadcast, BROWSER_PORT ) );
                    }
                }
            }
            Set<String> found = new HashSet<>();
            // The deadline is set once, so a stream of answers cannot make the wait longer. For
            // example, 400 ms after the start the next receive gets a timeout of 1100 ms.
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            // 65535 bytes holds any UDP payload, so no answer is cut short. The buffer is reused,
            // which is why each answer is copied into a String before the next receive.
            byte[] buffer = new byte[65535];
            while( true )
            {
                long rest = end - System.currentTimeMillis();
                if( rest <= 0 )
                {
                    break;
                }
                // The check above keeps rest between 1 and 1500, so the cast cannot overflow and
                // the timeout is never 0, which would block with no limit.
                socket.setSoTimeout( (int)rest );
                DatagramPacket answer = new DatagramPacket( buffer, buffer.length );
                try
                {
                    socket.receive( answer );
                }
                catch( SocketTimeoutException e )
                {
                    break;
                }
                // SVR_RESP: 0x05, 2 bytes length, then "ServerName;X;InstanceName;Y;...;tcp;1433;;" per instance
                if( answer.getLength() > 3 && buffer[0] == 0x05 )
                {
                    String text = new String( buffer, 3, answer.getLength() - 3, StandardCharsets.US_ASCII );
                    // Instances are separated by ";;". For example, "A;;B;;" splits into "A" and
                    // "B", because trailing empty strings are dropped.
                    for( String instance : text.split( ";;" ) )
                    {
                        addInstance( list, found, instance );
                    }
                }
            }
        }
        catch( Exception e )
        {
            HDLogger.debug( e );
        }
        return list;
    }

    private static void addInstance( DatabaseConfigInfoList list, Set<String> found, String instance )
    {
        String[] parts = instance.split( ";" );
        String server = null, instanceName = null, tcpPort = null;
        // Parts alternate between key and value. A last key without a value is skipped because i +
        // 1 must stay below the length.
        for( int i = 0; i + 1 < parts.length; i += 2 )
        {
            switch( parts[i].toLowerCase() )
            {
                case "servername":
                    server = parts[i + 1];
                    break;
                case "instancename":
                    instanceName = parts[i + 1];
                    break;
                case "tcp":
                    tcpPort = parts[i + 1];
                    break;
                default:
                    break;
            }
        }
        if( server == null || server.isEmpty() )
        {
            return;
        }
        // A TCP port wins. Otherwise the default instance MSSQLSERVER gets an empty port, and any
        // other instance gets its name. For example, SQLEXPRESS without a tcp entry gives the port
        // "SQLEXPRESS".
        String port = tcpPort != null ? tcpPort : "MSSQLSERVER".equalsIgnoreCase( instanceName ) ? "" : instanceName;
        // add returns false for a host and port pair already seen, so duplicate answers add no
        // entry.
        if( found.add( server + '|' + port ) )
        {
            DatabaseConfigInfo info = new DatabaseConfigInfo();
            info.setDriver( DatabaseConfigInfo.DatabaseType.inetdae7 );
            info.setHost( server );
            info.setPort( port );
            list.add( info );
        }
    }
}
