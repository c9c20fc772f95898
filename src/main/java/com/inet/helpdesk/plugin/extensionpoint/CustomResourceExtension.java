package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;
import com.inet.plugin.extensionpoint.abstracts.IconExtension;

/**
 * Add new types in resource dialog
 */
public class CustomResourceExtension extends CreateInstanceExtension implements IconExtension
{

    /**
     * Plain mutable field with no setter; it is set once in the constructor.
     */
    private String iconPath;

    private String categoryName;

    /**
     * Constructor for deserialization
     */
    public CustomResourceExtension()
    {
        // Delegates with all nulls; unlike most siblings this no-argument constructor is public,
        // so any caller can build an empty instance.
        this( null, null, null, null );
    }

    /**
     * create a new Extension object for adding new resource types in this server
     * 
     * @param id the id of the new resource category
     * @param instanceName the class that is handled in resource dialog
     * @param iconPath the icon for the new resource category in the overview
     * @param categoryName the header name of the resource category
     */
    public CustomResourceExtension( String id, String instanceName, String iconPath, String categoryName )
    {
        // The id doubles as the resource category id, and instanceName is the class the resource
        // dialog handles.
        super( id, instanceName );

        // Stored as given without any null or existence check; the icon is resolved wherever
        // getIconPath is read.
        this.iconPath = iconPath;
        // May be null; the header name is passed through unchanged.
        this.categoryName = categoryName;
    }

    /**
     * @return The name of icon
     */
    @Override
    public String getIconPath()
    {
        return iconPath;
    }

    /**
     * @return The name of category
     */
    public String getCategoryName()
    {
        return categoryName;
    }

}
