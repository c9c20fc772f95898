/*
 * Serves the inherited image servlet behaviour at /rpc/images, next to the JSON RPC servlet at
 * /rpc.
 */
package com.inet.helpdesk.servlets.rpc;

import com.inet.helpdesk.servlets.ImagesServlet;

import javax.annotation.Nonnull;

/**
 * Servlet to return images.
 */
public class RpcImagesServlet extends ImagesServlet {

    /**
     * @see com.inet.http.PluginServlet#getPathSpec()
     */
    @Override
    @Nonnull
    public String getPathSpec() {
        return "/rpc/images";
    }

}
