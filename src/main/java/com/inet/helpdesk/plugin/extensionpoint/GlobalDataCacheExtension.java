package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Access global data that share same lifetime with data of an attached inquiry part (attachment, template, mail addresses, ...).
 *
 */
public class GlobalDataCacheExtension extends AbstractExtension
{

    /**
     * Not final, because the private constructor leaves it null for a deserializer to fill.
     */
    private String singletonClassName;

    /**
     * @param extensionID has to be unique per plugin
     * @param singletonClassName the class name of a singleton
     */
    public GlobalDataCacheExtension( String extensionID, String singletonClassName )
    {
        super( extensionID );
        // Only the class name is stored; the singleton is obtained elsewhere from this name.
        this.singletonClassName = singletonClassName;
    }

    /**
     * Private standard constructor to hold deserialization working.
     */
    private GlobalDataCacheExtension()
    {
        // Leaves singletonClassName null until deserialization sets it.
        super( null );
    }

    /**
     * @return The name of the singleton class.
     */
    public String getSingletonClassName()
    {
        return singletonClassName;
    }

}
