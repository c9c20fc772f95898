/*
 * Serves device type field values through a shared manager instance and turns a device type id
 * into an icon URL by resolving that type's symbol name at the requested size.
 */
package com.inet.helpdesk.core.ticketmanager.fields.devicetype;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * Device type manager.
 * 
 */
public class DeviceTypeManager extends GenericFieldsManager<DeviceTypeVO>
{
    /**
     * Created eagerly when the class loads; the constructor is public, so further instances can
     * also be created.
     */
    private static DeviceTypeManager manager = new DeviceTypeManager();

    /**
     * Create manager.
     */
    public DeviceTypeManager()
    {
        super( DeviceTypeVO.class, "tblGeraeteTypen" );
    }

    /**
     * Get singleton of the manager.
     * 
     * @return manager
     */
    public static DeviceTypeManager getInstance()
    {
        return manager;
    }

    @Override
    public URL getIcon( int id, int size )
    {
        String symbol = get( id ).getSymbol();
        return resolveImageURL( symbol, size );
    }

}
