package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.net.URL;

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
public interface TicketViewFactory extends TicketViewDefinition, TicketViewSearchCommandFactory
{
    /**
     * The node limit, {@value #NODE_LIMIT}.
     */
    public static final int NODE_LIMIT = 20000;

    /**
     * Get a {@link SubViewGroupingDefinition} for this type of view. The grouping definition will be
     * used to found sub groups of this view.
     * 
     * @return the grouping definition or <code>null</code> if no group for this type of view can be found
     */
    @Nullable
    default SubViewGroupingDefinition getSubViewGrouping()
    {
        // Null means the view has no sub views, so icon and meta data version fall back to
        // defaults.
        return null;
    }

    /**
     * In rare cases the icon of a view changes dependent on some parameters like the number of
     * elements. In this case this method should return a non <code>null</code> key that is used in the
     * {@link #getIconURL(String, int)} method. This key is cached by the client for speedup. If a need
     * for a new icon is detected then the client can use this method to preselect the cache. If you
     * use different keys or no key (<code>null</code>) then you can have more requests as needed.
     * 
     * @return <code>null</code> if the icon is not dependent on some parameters otherwise a parameter
     *         that can be used to reload the access to the {@link #getIconURL(String, int)} method.
     */
    default String getIconKey()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The display name is expected to return a i18n message that has a key constructed from the view
     * ID like <code>view.myticketsID</code>. If this key is not found in the message handler, then
     * this method must be overwritten.
     * </p>
     */
    @Override
    default String getDisplayName()
    {
        // Message key built from the id, e.g. "view.mytickets" for id "mytickets".
        return Tickets.MSG.getMsg( "view." + getID() );
    }

    /**
     * {@inheritDoc}
     * <p>
     * The description is expected to return a i18n message that has a key constructed from the view
     * ID like <code>view.description.myticketsID</code>. If this key is not found in the message
     * handler, then this method must be overwritten.
     * </p>
     */
    @Override
    default String getDescription()
    {
        return Tickets.MSG.getMsg( "view.description." + getID() );
    }

    /**
     * Get the URL delivered from a sub view grouping.
     */
    @Override
    default URL getIconURL( String iconKey, int size )
    {
        SubViewGroupingDefinition grouping = getSubViewGrouping();
        if( grouping == null )
        {
            // Without a grouping the factory has no icon.
            return null;
        }
        return grouping.getIconURL( iconKey, size );
    }

    /**
     * The version number delivered from the sub view grouping is used.
     * 
     * @return the version number of the meta data
     */
    default int getMetaDataVersion()
    {
        SubViewGroupingDefinition grouping = getSubViewGrouping();
        if( grouping != null )
        {
            return grouping.getMetaDataVersion();
        }
        // Without a grouping the meta data version stays constant at zero.
        return 0;
    }

}
