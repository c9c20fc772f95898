/*
 * Tunnels a terminal client's length-framed binary protocol over HTTP by relaying each request
 * body to a local server port and streaming the reply back. service takes a socket from a shared
 * pool or opens one to localhost on the port from KonnektorPort, runs the exchange through
 * transferData, then returns the socket to the pool. transferData copies until the frame marked
 * last has been read, and after a login frame appends the client's remote host as an extra frame.
 * While the initializers report a veto, requests get no data and pooled sockets are closed.
 */
package com.inet.helpdesk.servlets.konnekterproxy;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.http.PluginServlet;
import com.inet.plugin.veto.VetoStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import srv.KonnektorPort;

/**
 * This servlet is used to connect the terminal client to the HelpDesk server using HTTP.
 */
public class KonnekterProxy extends HttpServlet implements PluginServlet {

    private final ServerInitializerStatus status;

    /**
     * Local server port, fetched on the first request; -1 means not yet known.
     */
    private int port = -1;

    /**
     * Idle connections kept for reuse; every access synchronizes on the list itself.
     */
    private ArrayList<Socket> sockets = new ArrayList<Socket>();

    /**
     * Creates new instance of this servlet
     *
     * @param initializerStatus state of server initializers
     */
    public KonnekterProxy( ServerInitializerStatus initializerStatus ) {
        status = initializerStatus;
    }

    @Override
    @Nonnull
    public String getPathSpec() {
        return "/konnekter";
    }

    @Override
    @SuppressFBWarnings(
                        value = "UNENCRYPTED_SOCKET",
                        justification = "The socket is internally used to connect to the local server itself.")
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String initMsg = null;
        if( status != null ) {
            VetoStatus currentVeto = status.getCurrentVeto();
            if( currentVeto != null ) {
                initMsg = currentVeto.getMessage();
            }
        }
        // A veto message from the initializers ends the request with an empty body after closing
        // and removing all pooled sockets.
        if( initMsg != null ) {
            synchronized( sockets ) {
                Iterator<Socket> iterator = sockets.iterator();
                while( iterator.hasNext() ) {
                    Socket s = iterator.next();
                    try {
                        s.close();
                    } catch( Throwable ignore ) {
                        // ignore close errors
                    }
                    iterator.remove();
                }
            }
            return;
        }

        if( port == -1 ) {
            port = KonnektorPort.get();
        }
        Socket socket;
        synchronized( sockets ) {
            // Takes the oldest pooled socket; a new connection is opened only when the pool is
            // empty.
            if( sockets.size() > 0 ) {
                socket = sockets.remove( 0 );
            } else {
                // only create connection if there is no old connection.
                socket = null;
            }
        }
        if( socket == null ) {
            try {
                socket = new Socket( "localhost", port );
            } catch( IOException ex ) {
                HDLogger.error( "Connect to proxy on port " + port + " is failing." );
                throw ex;
            }
        }

        InputStream in = req.getInputStream();
        BufferedInputStream bufIn = new BufferedInputStream( in, 4096 );

        // Marking 4096 bytes lets the request body be replayed when a reused socket fails: the
        // retry resets and resends on a fresh connection, but if more than 4096 bytes were
        // consumed the reset fails and the original exception is rethrown.
        bufIn.mark( 4096 );
        try {
            transferData( req, resp, socket, bufIn );
        } catch( IOException ioEx ) {
            socket.close();
            try {
                bufIn.reset();
            } catch( IOException innerIOE ) {
                throw ioEx;
            }
            socket = new Socket( "localhost", port );
            transferData( req, resp, socket, bufIn );
        }

        // Reached only after an exchange completed, so only a socket that just worked goes back
        // into the pool.
        synchronized( sockets ) {
            sockets.add( socket );
        }
    }

    private void transferData( HttpServletRequest req, HttpServletResponse resp, Socket socket, InputStream in )
            throws IOException {

        OutputStream out = socket.getOutputStream();
        transferData( in, out, req );

        out = resp.getOutputStream();
        in = socket.getInputStream();
        transferData( in, out, req );
    }

    /**
     * Each frame starts with a two-byte little-endian header: bit 15 clear marks the last frame,
     * bit 14 marks a login, and the low 14 bits give the frame length including the header.
     * Copying stops once the last frame is fully read; the streams stay open.
     */
    private void transferData( InputStream in, OutputStream out, HttpServletRequest req ) throws IOException {
        byte[] puffer = new byte[4096];
        int count;
        boolean lastPacket = false;
        boolean isPacketStart = true;
        boolean lopLowRead = false;
        boolean isLogin = false;
        byte lo = 0;
        byte hi = 0;
        int packetSize = 0;
        int sizeRead = 0;
        // E.g. one read of 10 bytes starting 0x0A 0x00 gives packetSize 10 with bit 15 clear, so
        // the frame is last, sizeRead equals packetSize, the counters reset and the loop ends.
        while( (count = in.read( puffer ) ) > 0 ) {
            out.write( puffer, 0, count );
            sizeRead += count;
            int nextPacketIdx = 0;
            while( isPacketStart || sizeRead > packetSize ) {
                if( isPacketStart ) {
                    // If only one header byte has arrived, it is kept as the low byte and
                    // lopLowRead makes the next read's first byte the high byte.
                    if( lopLowRead || sizeRead != 1 ) {
                        if( lopLowRead ) {
                            lopLowRead = false;
                            hi = puffer[nextPacketIdx];
                        } else {
                            lo = puffer[nextPacketIdx];
                            hi = puffer[nextPacketIdx + 1];
                        }
                        // Masking keeps the result right even though hi sign-extends, e.g. lo 0x05
                        // and hi 0xC0 give not-last, login and length 5.
                        packetSize = (lo & 0xFF) + (hi << 8);
                        lastPacket = ((packetSize & 0x8000) == 0);
                        isLogin = ((packetSize & 0x4000) != 0);
                        packetSize = (packetSize & 0x3FFF);
                        isPacketStart = false;
                    } else {
                        lopLowRead = true;
                        lo = puffer[nextPacketIdx];
                        break;
                    }
                } else {
                    // When this read passes the frame end, the next header sits at the frame end
                    // minus the bytes counted before this read, e.g. a 6-byte frame then 4 more
                    // bytes in one read of 10 puts it at puffer[6] and leaves sizeRead 4.
                    nextPacketIdx = packetSize - (sizeRead - count);
                    sizeRead -= packetSize;
                    isPacketStart = true;
                    if( sizeRead == 0 ) {
                        packetSize = 0;
                        break;
                    }
                }
            }
            if( sizeRead == packetSize ) {
                sizeRead = 0;
                packetSize = 0;
                isPacketStart = true;
            }
            if( lastPacket && sizeRead == packetSize ) {
                break;
            }
        }
        out.flush();

        // The host frame holds the character count in bytes 2-5 and each char as two bytes, both
        // little-endian, and its total length in bytes 0-1, e.g. "host" gives 2 + 4 + 8 = 14.
        if( isLogin ) {
            String remoteHost = req.getRemoteHost();
            if( remoteHost == null ) {
                remoteHost = "unknown host";
            }
            int length = remoteHost.length();
            int idx = 2;
            puffer[idx++] = (byte)(length);
            puffer[idx++] = (byte)(length >> 8);
            puffer[idx++] = (byte)(length >> 16);
            puffer[idx++] = (byte)(length >> 24);
            for( int i = 0; i < length; i++ ) {
                int c = remoteHost.charAt( i );
                puffer[idx++] = (byte)(c);
                puffer[idx++] = (byte)(c >> 8);
            }
            length = idx;
            idx = 0;
            puffer[idx++] = (byte)(length);
            puffer[idx++] = (byte)(length >> 8);
            out.write( puffer, 0, length );
            out.flush();
        }
    }
}
