package com.inet.helpdesk.core.servlets.rpc;

import com.inet.annotations.InternalApi;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 *  Interface for defining operations as a customer if the access rights have to be checked by the method.
 *
 */
@InternalApi
public interface HandlerResponseAccess
{

    /**
     * Receives the servlet response as well, so the implementation can set status or headers
     * itself while it checks access rights.
     */
    public void handle(HttpServletRequest servletRequest, HttpServletResponse response, Reader jsonData, Writer output) throws Throwable;
}
