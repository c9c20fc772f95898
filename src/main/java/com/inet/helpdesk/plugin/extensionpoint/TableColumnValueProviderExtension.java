package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension to register a class to modifier values of certain columns.<br>
 * Implementations must be of type {@link ColumnValueProvider}
 * 
 *
 */
public class TableColumnValueProviderExtension extends CreateInstanceExtension
{

    /**
     * Standard constructor to hold deserialization work
     */
    private TableColumnValueProviderExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * Create on specific extension point
     *
     * @param extensionID has to be unique per plugin
     * @param className
     *            the name of the class that implements this interface
     */
    public TableColumnValueProviderExtension( String extensionID, String className )
    {
        // The provider is instantiated later from the class name; an invalid name fails only at
        // that time.
        super( extensionID, className );
    }
}
