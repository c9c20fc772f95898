/*
 * Forwards device copy and delete notifications to every CopyDeleteDevices extension registered
 * with the plugin manager. The extensions are called one after another, and an IOException from
 * one is logged without stopping the others.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.CopyDeleteDevices;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.List;

/**
 * Handles after copy and after delete operations.
 */
public class CopyDeleteDeviceHandler extends ProxyPacketHandler implements CopyDeleteDevices {

    @Override
    public Class<?> getRemoteInterface() {
        return CopyDeleteDevices.class;
    }

    @Override
    public void afterDeleteDevice( List<Integer> removedDeviceIds )
    {
        List<CopyDeleteDevices> availableExtensions =
                ServerPluginManager.getInstance().get( CopyDeleteDevices.class );
        for( CopyDeleteDevices extension : availableExtensions ) {
            try {
                // Only IOException is caught here; any other exception ends the loop and reaches
                // the caller.
                extension.afterDeleteDevice( removedDeviceIds );
            } catch( IOException ex ) {
                HDLogger.error( ex );
            }
        }
        
    }

    @Override
    public void afterCopyDevice( int fromDeviceID, int toDeviceID )
    {
        List<CopyDeleteDevices> availableExtensions =
                ServerPluginManager.getInstance().get( CopyDeleteDevices.class );
        for( CopyDeleteDevices extension : availableExtensions ) {
            try {
                // Same per-extension handling as in afterDeleteDevice.
                extension.afterCopyDevice( fromDeviceID, toDeviceID );
            } catch( IOException ex ) {
                HDLogger.error( ex );
            }
        }
    }
}
