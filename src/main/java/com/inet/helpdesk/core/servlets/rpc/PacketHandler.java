package com.inet.helpdesk.core.servlets.rpc;

import com.inet.lib.json.Json;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler for a packet from the client.
 * 
 */
public interface PacketHandler
{

    /**
     * Shared by all handlers, so every packet is parsed and written with the same serializer
     * instance.
     */
    public static final Json JSON = new Json();

    /**
     * Get the command this handler can be used for.
     * 
     * @return the command
     */
    public String getCommand();

    /**
     * Handle a packet. After apply the result must write to the output stream.
     * 
     * @param request The servlet request. Can used for internal methods.
     * @param jsonData A reader with the json-object.
     * @param output The output writer of the servlet
     * @throws Throwable if an error occurs
     */
    public void handle( HttpServletRequest request, Reader jsonData, Writer output ) throws Throwable;

    /**
     * Returns if encryption at the client is required.
     * 
     * @return true if encrypt is required
     */
    public boolean encryptionRequired();

}
