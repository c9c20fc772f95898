/*
 * Receives JSON RPC calls under /rpc and dispatches each one to a PacketHandler chosen by command
 * name. init fills a static command-to-handler table from the plugin manager, so init must run
 * before service can find any handler. service first refuses the call with a 503 error packet
 * while the server initializer reports a veto. It then strips path prefixes, enforces login, opens
 * the body (gzip-compressed, multipart or plain) and takes the command either from the path or
 * from a Packet wrapper in the body. The handler writes its answer through an encoded or plain
 * UTF-8 writer, and any failure is turned into an error packet by sendError.
 */
package com.inet.helpdesk.servlets.rpc;

import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.core.servlets.rpc.HandlerResponseAccess;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.shared.rpc.Packet;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Servlet for RPC access using Json files.
 */
public class JsonRpcServlet extends HttpServlet implements PluginServlet {
    /**
     * required for the servlet.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Static, so it is shared by all instances. It is keyed by PacketHandler.getCommand(), so a
     * later handler with the same command replaces the earlier one.
     */
    private static final Hashtable<String, PacketHandler> HANDLERS = new Hashtable<>();

    /**
     * Requests under this prefix are served as the same command with the prefix removed; see the
     * stripping in service.
     */
    private final static String WINDOWS_LOGIN = "/windowslogin";

    /**
     * May be null; service then skips the veto check entirely.
     */
    private final ServerInitializerStatus status;

    /**
     * Parses the Packet wrapper of old-style calls and serializes the error packets written by
     * sendError.
     */
    private Json json = new Json();

    /**
     * @param status the ServerInitializerStatus
     */
    public JsonRpcServlet( ServerInitializerStatus status )
    {
        this.status = status;
    }

    @Override
    @Nonnull
    public String getPathSpec() {
        // Handlers are reached as /rpc/<command>, and service reads the command part from
        // getPathInfo.
        return "/rpc";
    }

    @Override
    public void init() throws ServletException {
        super.init();

        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        List<PacketHandler> list = pluginManager.get(PacketHandler.class);
        for (PacketHandler packetHandler : list) {
            // Hashtable.put returns the previous mapping, which is how duplicates are detected:
            // the newer handler stays in the table and the clash is only logged.
            final PacketHandler oldHandler = HANDLERS.put(packetHandler.getCommand(), packetHandler);
            if (oldHandler != null) {
                HDLogger.error("Duplicate Json RPC handler for command: " + packetHandler.getCommand() + " [" //
                        + oldHandler + "," + packetHandler + "]");
            }
        }
    }

    /**
     * {@inheritDoc} Takes the command from the path (or from the packet for the old package structure) and delegates
     * to the registered handler. Sends an error packet if no handler exists for the command.
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse resp ) throws ServletException, IOException
    {
        try {
            if(status != null) {
                final VetoStatus currentVeto = status.getCurrentVeto();
                if( currentVeto != null ){
                    final String msg = currentVeto.getMessage();
                    // 503 marks the server as unavailable, and the body still carries the veto
                    // message as an error packet.
                    resp.setStatus( 503 );
                    sendError(resp, msg);
                    return;
                }
            }
            String cmd = request.getPathInfo();

            // Example: /forceDbAuth/getCurrentUser continues as /getCurrentUser.
            if (cmd != null && cmd.startsWith("/forceDbAuth")) {
                // strip the forced database authentication prefix
                cmd = cmd.substring("/forceDbAuth".length());
            }

            // strip the windows login prefix; only the title command may be called without a login
            boolean needLogin = true;
            // Example: /windowslogin/StartInfo becomes /StartInfo. A bare /windowslogin becomes an
            // empty string, which later falls into the Packet-in-body branch because its length is
            // not above 1. The title command is exempt from login only when it is called without
            // this prefix.
            if (cmd != null && (WINDOWS_LOGIN.equals(cmd) || cmd.startsWith(WINDOWS_LOGIN + "/"))) {
                cmd = cmd.substring(WINDOWS_LOGIN.length());
            } else if ("/mobile_gethelpdesktitle".equals(cmd)) {
                // we need to check this command prior to an user is logged in
                needLogin = false;
            }
            // When forceLogin returns false, the request ends here and nothing more is written by
            // this servlet.
            if (needLogin && !LoginManager.forceLogin(request, resp)) {
                return;
            }

            final InputStream input;
            {
                final InputStream is = request.getInputStream();
                final String contentEncoding = request.getHeader("Content-Encoding");
                // Only the header value gzip, in any letter case, wraps the stream; any other
                // encoding is read as is.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    input = new GZIPInputStream(is);
                } else {
                    input = is;
                }
            }
            final Reader reader;
            final String contentType = request.getHeader("Content-Type");
            // For multipart uploads the JSON is read from the part named json, not from the input
            // stream opened above.
            if (contentType != null && contentType.startsWith("multipart")) {
                final Part part = request.getPart("json");
                reader = new EncodedReader(part.getInputStream());
            } else {
                reader = new EncodedReader(input);
            }
            // objectReader is what handlers read. It stays the raw body for path-style calls and
            // is replaced by the inner JSON of the Packet for old-style calls.
            Reader objectReader = reader;
            // the old rpc calls where calls to .../rpc, now it comes to .../rpc/<command>
            // both ways are supported
            boolean oldPackageStructureUsed = false;
            Packet paket = null;
            // Example: /usersearch/extra finds the second slash, so cmd becomes usersearch;
            // /userdetail has no second slash, so the whole rest is used. A null path or just "/"
            // takes the else branch.
            if (cmd != null && cmd.length() > 1) {
                int idx = cmd.indexOf('/', 1);
                if (idx < 0) {
                    idx = cmd.length();
                }
                cmd = cmd.substring(1, idx);
            } else {
                // Old-style call: the whole body is a Packet whose cmd names the handler and whose
                // json field holds the handler input.
                paket = json.fromJson(reader, Packet.class);
                final String paketJson = paket.getJson();
                objectReader = new StringReader(paketJson);
                cmd = paket.getCmd();
                oldPackageStructureUsed = true;
            }
            // Hashtable rejects a null key, so a packet without a cmd ends in the generic
            // exception error packet below.
            final PacketHandler handler = HANDLERS.get(cmd);
            if (handler != null) {
                resp.setContentType("application/helpdesk-json");
                OutputStream out = resp.getOutputStream();
                // There are three handler shapes. HandlerResponseAccess also gets the response
                // object, old-style calls must be answered inside a Packet wrapper, and all others
                // read objectReader and write their JSON directly.
                if (handler instanceof HandlerResponseAccess) {
                    final Writer responseWriter;
                    {
                        // encryptionRequired selects the EncodedWriter over plain UTF-8 output;
                        // the same choice is repeated in each branch.
                        if (handler.encryptionRequired()) {
                            responseWriter = new EncodedWriter(out);
                        } else {
                            responseWriter = new UTF8StreamWriter(out);
                        }
                    }
                    ((HandlerResponseAccess)handler).handle(request, resp, objectReader, responseWriter);
                    // The writer is closed here, after the handler returns, so the handler must
                    // finish writing inside handle.
                    responseWriter.close();
                } else if (oldPackageStructureUsed) {
                    final Writer responseWriter;
                    {
                        if (handler.encryptionRequired()) {
                            responseWriter = new EncodedWriter(out);
                        } else {
                            responseWriter = new UTF8StreamWriter(out);
                        }
                    }
                    try {
                        // Looks up a public handle(HttpServletRequest, Packet) on the handler's
                        // class by reflection. If it exists, the Packet it returns is serialized
                        // as the whole answer.
                        Method method = handler.getClass().getMethod("handle", HttpServletRequest.class, Packet.class);
                        Object result = method.invoke(handler, request, paket);
                        Packet resultPacket = (Packet)result;
                        AbstractPacketHandler.JSON.toJson(resultPacket, responseWriter);
                    } catch (NoSuchMethodException nope) {
                        // Without such a method, the handler runs on the inner JSON. Its output is
                        // wrapped in a new Packet with the same cmd, so the caller still receives
                        // a Packet.
                        StringWriter stringWriter = new StringWriter();
                        handler.handle(request, objectReader, stringWriter);
                        stringWriter.close();
                        Packet resultPacket = new Packet(cmd, "");
                        resultPacket.setJson(stringWriter.toString());
                        AbstractPacketHandler.JSON.toJson(resultPacket, responseWriter);
                    }
                    responseWriter.close();
                } else {
                    final Writer responseWriter;
                    {
                        if (handler.encryptionRequired()) {
                            responseWriter = new EncodedWriter(out);
                        } else {
                            responseWriter = new UTF8StreamWriter(out);
                        }
                    }
                    handler.handle(request, objectReader, responseWriter);
                    responseWriter.close();
                }
            } else {
                // Unknown commands are answered with an error packet; no HTTP status is set for
                // this case.
                sendError(resp, "The command cannot be found: " + cmd);
            }
        } catch (ClientMessageException cme) {
            HDLogger.error(cme.getMessage());
            // The message of a ClientMessageException reaches the client unchanged, while any
            // other Throwable is reported through its toString.
            sendError(resp, cme.getMessage());
        } catch (Throwable t) {
            HDLogger.error(t);
            sendError(resp, "Exception occurred during handling the request on the server: " + t.toString());
        }
    }

    /**
     * Writes a Packet with cmd "error" and the message as payload. It always uses unencoded UTF-8
     * and its own content type, so the client can tell errors from results.
     */
    private void sendError( HttpServletResponse resp, String msg ) throws IOException
    {
        resp.setContentType("application/helpdesk-error-json");
        OutputStream out = resp.getOutputStream();
        Writer writer = new UTF8StreamWriter(out);
        Packet paket = new Packet("error", msg);
        json.toJson(paket, writer);
        writer.close();
    }

}
