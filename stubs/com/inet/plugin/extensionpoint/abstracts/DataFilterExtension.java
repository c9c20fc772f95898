// Stand-in for the platform's com.inet.plugin.extensionpoint.abstracts.DataFilterExtension, written from its callers in this tree.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension that filters cached data of a type by ids.
 */
public abstract class DataFilterExtension extends AbstractExtension
{
    private final int   dataType;

    private final int[] ids;

    /**
     * @param extensionID the id of the extension
     * @param dataType the type of the data
     * @param ids the ids
     */
    protected DataFilterExtension( String extensionID, int dataType, int[] ids )
    {
        super( extensionID );
        this.dataType = dataType;
        this.ids = ids;
    }
}
