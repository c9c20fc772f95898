package com.inet.helpdesk.plugin.extensionpoint.filter;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Filter to filter by extension id. If null is passed all is accepted.
 * 
 * @param <V> the extension type
 * 
 */
public class ExtensionIDFilter<V extends AbstractExtension> implements ExtensionFilter<V>
{

    private final String id;

    /**
     * @param id the id to filter
     */
    public ExtensionIDFilter( String id )
    {
        // Null means no filtering: every extension is accepted.
        this.id = id;
    }

    @Override
    public boolean accept( V t )
    {
        // The null check comes first, so id.equals() is never called on a null id. The comparison
        // is exact and case-sensitive.
        return id == null || id.equals( t.getExtensionID() );
    }

}
