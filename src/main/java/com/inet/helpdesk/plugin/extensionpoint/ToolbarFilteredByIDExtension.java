package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.helpdesk.plugin.extensionpoint.filter.ExtensionFilter;
import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

/**
 * Provides extension points for toolbars. If another toolbar is displayed within the application, additional extensions can be added here.
 * The actions in the extension points are not checked for permissions, this must be taken over by the implementation.
 *
 */
public class ToolbarFilteredByIDExtension extends ToolbarExtension
{

    /**
     * Compared by getFilter(). It is null for instances made with the no-argument constructor.
     */
    private String toolbarID;

    /**
     * Creates an empty extension without toolbar id.
     */
    public ToolbarFilteredByIDExtension()
    {
        // This instance has a null toolbarID, so no filter from getFilter() ever accepts it.
        super( null, null, null, null, null );
    }

    /**
     * 
     * @param toolbarID to identify the toolbar
     * @param extensionID {@inheritDoc}
     * @param action {@inheritDoc}
     * @param customId {@inheritDoc}
     * @param text {@inheritDoc}
     * @param iconPath {@inheritDoc}
     */
    public ToolbarFilteredByIDExtension( String toolbarID, String extensionID, String action, String customId,
                                         String text, String iconPath )
    {
        super( extensionID, action, customId, text, iconPath );

        // The value is stored as given. An extension only appears on the toolbar whose id equals
        // it exactly, including case.
        this.toolbarID = toolbarID;
    }

    /**
     * Builds a filter that keeps extensions registered for one toolbar. toolbarID must not be
     * null, or accept() throws a NullPointerException.
     */
    public static ExtensionFilter<ToolbarFilteredByIDExtension> getFilter( String toolbarID )
    {
        return new ExtensionFilter<ToolbarFilteredByIDExtension>()
        {
            @Override
            public boolean accept( ToolbarFilteredByIDExtension t )
            {
                // The comparison is case-sensitive. An extension with a null toolbarID is
                // rejected.
                return toolbarID.equals( t.toolbarID );
            }
        };
    }

}
