package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Defines how sub view of a view are grouped. This is used for custom views.
 * </p>
 * 
 * <pre>
 * <b>PluginManager:</b>
 * results are cached on the server
 * </pre>
 */
public interface SubViewGroupingDefinition extends NamedExtension
{
    /**
     * {@inheritDoc}
     */
    @Override
    default String getExtensionName()
    {
        // The plugin manager finds this grouping by its key through this name.
        return getKey();
    }

    /**
     * Get the unique key of this sub group definition.
     * 
     * @return the definition key
     */
    @Nonnull
    String getKey();

    /**
     * Get a human readable name of the sub group.
     * 
     * @return the name of the sub group
     */
    @Nonnull
    String getDisplayName();

    /**
     * Create a list of sub views that should be displayed below a node of a tree.
     * 
     * @param parentView the parent {@link TicketViewFactory}
     * @param accountID the account of the user
     * @param locale the locale is needed for a custom search command that may use a dynamic created
     *            {@link TicketViewFactory}
     * @return the list of {@link TicketViewFactory}, can be <code>null</code> or empty
     */
    @Nullable
    public List<TicketViewFactory> getSubViews( @Nonnull TicketViewFactory parentView,
                                                @Nonnull GUID accountID,
                                                Locale locale );

    /**
     * Appends the grouping label to the {@link SearchCommand}.
     * 
     * @param commandBuilder where to append the label
     */
    public void appendMarker( @Nonnull SearchCommand commandBuilder );

    /**
     * When a ticket is added or removed from a sub view then this can be reflected in the sub view
     * key of the ticket view state. For performance reasons this method is executed from a thread
     * scope that has no UTL-Base filter set. So this replaces a
     * {@link #appendSubViewStates(TicketViewState, TicketViewFactory, GUID, Set, Set, IndexSearchEngine, IndexSearchEngine)}
     * call on a lazy loading.
     * 
     * @param subGroupKey the sub group key of the parent view
     * @param commandBuilder {@link SearchCommand} of the parent tree node
     * @param account the user account ID that has priority of the filtered content
     */
    public void patchSearchCommand( Object subGroupKey, @Nonnull SearchCommand commandBuilder, @Nonnull GUID account );

    /**
     * Read the sub view keys directly from the search index.
     * 
     * @param ownerNode the parent tree node
     * @param parentNode group node for the sub views used for multiple group definitions
     * @param account account of tle current ticket view
     * @param ticketIDs the ids of all direct owned sub nodes of the given parentview
     * @param filterSet the restriction to the filter the filter of the parent view
     * @param engine the search engine for index requests
     * @param compiledEngine an optional second search engine
     */
    public void appendSubViewStates( TicketViewState ownerNode,
                                     TicketViewFactory parentNode,
                                     GUID account,
                                     @Nonnull Set<Integer> ticketIDs,
                                     @Nullable Set<Integer> filterSet,
                                     IndexSearchEngine<Integer> engine,
                                     @Nullable IndexSearchEngine<SlaveInfo> compiledEngine );

    /**
     * A group definition can extend a user defined view available keys with additional keys. If a key
     * is supported by this sub view group definition then a {@link TicketViewSearchCommandFactory}
     * is returned that uses this key as a filter option. If the key is not supported by this grouping
     * definition return the given factory.
     * 
     * @param userViewFactory the factory that does not support the requested key
     * @param key factory key
     * @param accountID the current user
     * @return the given factory that can optional be extend by some keys
     */
    @Nullable
    public TicketViewSearchCommandFactory getSearchCommandFactory( TicketViewSearchCommandFactory userViewFactory,
                                                                   @Nonnull String key,
                                                                   @Nonnull String accountID );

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
        // No icon by default; views then show no grouping icon.
        return null;
    }

    /**
     * This method can be used to invalidate client cache of meta data of a sub view group definition.
     * On any changes of the dynamic meta data like new edges or removed edges the version number must
     * be changed.
     * 
     * @return the version number of the grouping definition
     */
    default int getMetaDataVersion()
    {
        // Zero means the meta data never changes; implementations must bump it when edges are
        // added or removed.
        return 0;
    }

}
