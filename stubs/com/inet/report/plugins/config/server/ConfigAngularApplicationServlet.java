// Stand-in for the platform's com.inet.report.plugins.config.server.ConfigAngularApplicationServlet, written from its callers in this tree.
package com.inet.report.plugins.config.server;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.remote.gui.angular.ServiceMethod;

/**
 * The servlet of the configuration application; plug-ins add the service methods it answers.
 */
public class ConfigAngularApplicationServlet {

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new ConcurrentHashMap<>();

    /**
     * Adds a service method, found by its method name.
     * @param method the service method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        serviceMethods.put( method.getMethodName(), method );
    }

    /**
     * @return the service methods added so far (the host answers them)
     */
    public Collection<ServiceMethod<?, ?>> getServiceMethods() {
        return serviceMethods.values();
    }
}
