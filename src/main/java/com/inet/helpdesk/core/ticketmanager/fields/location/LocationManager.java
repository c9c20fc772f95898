/*
 * Serves location field values through one shared manager instance and picks a location's icon
 * from its deleted flag rather than from a stored image name.
 */
package com.inet.helpdesk.core.ticketmanager.fields.location;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * Location manager.
 * 
 */
public class LocationManager extends GenericFieldsManager<LocationVO>
{
    private static LocationManager manager = new LocationManager();

    /**
     * Create location manager.
     */
    private LocationManager()
    {
        super( LocationVO.class, "tblGebaeude" );
    }

    /**
     * Get singleton of the manager.
     * 
     * @return manager
     */
    public static LocationManager getInstance()
    {
        return manager;
    }

    @Override
    public URL getIcon( int id, int size )
        {
        LocationVO customer = get( id );
        // Only two fixed image names are used: a deleted location gets the delete icon and any
        // other location gets the closed-folder icon, each resolved at the requested size.
        if( customer.isDeleted() )
        {
            return resolveImageURL( "delete_16.gif", size );
            }
        else
            {
            return resolveImageURL( "folder_closed_16.gif", size );
        }
    }

}
