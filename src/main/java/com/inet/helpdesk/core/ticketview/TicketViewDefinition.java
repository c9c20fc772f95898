package com.inet.helpdesk.core.ticketview;

import com.inet.plugin.ServerPluginManager;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Defines a special view that will be displayed in the tree of ticket views and will be backed from a
 * special implementation of a class extending {@link TicketViewFactory}.
 * </p>
 * 
 * <pre>
 * <b>PluginManager:</b>
 * results are cached on the server
 * </pre>
 */
public interface TicketViewDefinition
{
    /**
     * Get the unique ID of this view.
     * 
     * @return the unique ID of the view, must not be <code>null</code>
     */
    @Nonnull
    String getID();

    /**
     * Return the key of the category this definition belongs to.
     * 
     * @return the category key
     */
    @Nonnull
    String getCategoryKey();

    /**
     * Get the name of this view and used as label in client views.
     * 
     * @return the name of this view
     */
    @Nonnull
    String getDisplayName();

    /**
     * Get the description of this view and used as description in toolip in client views.
     * 
     * @return the description of this view
     */
    @Nullable
    String getDescription();

    /**
     * The key of a sub view grouping definition to be used for this view definition.
     * 
     * @return the sub view grouping key
     */
    @Nullable
    default String getSubViewGroupingKey()
    {
        return null;
    }

    /**
     * Use this method to provide an icon for a the sub views on a specific grouping definition.
     * 
     * @param iconKey the key of the view like "supervisor" or any other custom key
     * @param size the size of the icon
     * @return the URL to the icon
     */
    @Nullable
    default URL getIconURL( String iconKey, int size )
    {
        // Default icon comes from the plugin named by the grouping key; null when no key is set.
        String subViewGroupingKey = getSubViewGroupingKey();
        if( subViewGroupingKey != null )
        {
            try
            {
                // getSingleInstanceByName throws IllegalStateException for an unknown key, handled
                // below by returning null.
                SubViewGroupingDefinition subViewGrouping = ServerPluginManager.getInstance()
                                                                               .getSingleInstanceByName( SubViewGroupingDefinition.class,
                                                                                                         subViewGroupingKey,
                                                                                                         false );
                return subViewGrouping.getIconURL( iconKey, size );
            }
            catch( IllegalStateException e )
            {
                // can happen if sub view grouping key is not found
            }
        }
        return null;
    }

}
