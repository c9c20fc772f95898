package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.DataFilterExtension;

/**
 * Extension point for hiding entries in the ticket cached data dialog (ido, crm, ad).<br>
 * Please extend the abstract class {@link DataFilterExtension} to define the data type which is affected.
 */
public class CachedDataFilterByIDExtension extends DataFilterExtension
{

	
	  /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private CachedDataFilterByIDExtension()
    {
        // The zero data type and null ids are placeholders only for the deserializer; they are not
        // a valid filter.
        super( null, 0, null );
    }

	/**
	  * Explicit constructor
	  * @param extensionId has to be unique per plugin
	  * @param dataType see {@link DataFilterExtension.DATA_TYPE_CACHED_DATA}, {@link DataFilterExtension.DATA_TYPE_TEMPLATE}, {@link DataFilterExtension.DATA_TYPE_USER}, or {@link DataFilterExtension.DATA_TYPE_GROUP}
	  * @param ids the unique ids of the entries that are not visible
	  */
    public CachedDataFilterByIDExtension( String extensionId,
                                          int dataType,
                                          int[] ids )
    {
        // The data type selects which list the ids apply to; the ids are passed on unchanged, and
        // an empty array hides nothing.
        super( extensionId, dataType, ids );
    }

}
