/*
 * Serves ITIL field values through one shared manager instance, built eagerly when the class
 * loads, and maps an ITIL id to an icon URL by resolving its stored image name at the requested
 * size.
 */
package com.inet.helpdesk.core.ticketmanager.fields.itil;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * ITIL manager.
 * 
 */
public class ItilManager extends GenericFieldsManager<ItilVO>
{

    private static final ItilManager manager = new ItilManager();

    private ItilManager()
    {
        super( ItilVO.class, "tblItil" );
    }

    /**
     * @return the manager instance.
     */
    public static ItilManager getInstance()
    {
        return manager;
    }

    @Override
    public URL getIcon( int id, int size )
    {
        ItilVO itilVO = get( id );
        return resolveImageURL( itilVO.getImageName(), size );
    }

}
