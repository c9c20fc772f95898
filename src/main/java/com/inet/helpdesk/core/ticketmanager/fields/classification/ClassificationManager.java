/*
 * Serves classification field values through one shared manager instance and maps a classification
 * id to an icon URL by looking the value up and resolving its stored image name at the requested
 * size.
 */
package com.inet.helpdesk.core.ticketmanager.fields.classification;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * Manager for managing classification objects.
 * 
 */
public class ClassificationManager extends GenericFieldsManager<ClassificationVO>
{

    private static ClassificationManager manager = new ClassificationManager();

    private ClassificationManager()
    {
        super( ClassificationVO.class, "tblKlasse" );
    }

    /**
     * Get singleton of the manager.
     * 
     * @return manager
     */
    public static ClassificationManager getInstance()
    {
        return manager;
    }

    @Override
    public URL getIcon( int id, int size )
    {
        ClassificationVO classification = get( id );
        // An id with no classification yields no icon instead of dereferencing a missing value.
        if( classification == null )
        {
            return null;
        }
        return resolveImageURL( classification.getImageName(), size );
    }
}
