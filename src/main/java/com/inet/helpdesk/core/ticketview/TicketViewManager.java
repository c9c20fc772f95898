package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for all available ticket views which are "categories" the ticket list is filtered with.
 */
public interface TicketViewManager
{

    /**
     * The UserField for individual ticket views
     */
    UserField<String> TICKET_VIEW_USERFIELD = new UserField<String>( "ticketview" )
    {
    };

    /**
     * The UserField for visibilities of the individual ticket views
     */
    UserField<String> TICKET_VIEW_VISIBILITY = new UserField<String>( "ticketview.visibility" )
    {
    };

    /**
     * The UserGroupField for global view definitions
     */
    UserGroupField<String> GLOBAL_TICKET_VIEW = new UserGroupField<String>( "ticketview" )
    {
    };

    /**
     * Get the instance of the TicketViewManager.
     * @return The TicketViewManager-instance
     */
    @Nonnull
    static TicketViewManager getInstance()
    {
        // Delegates to the nested holder so the implementation is looked up lazily from the plugin
        // manager on first use, not when the interface is loaded.
        return Singleton.getInstance();
    }

    /**
     * Register the ticket views for the given account.
     * 
     * @param accountID the current account
     * @return the initial view tree
     */
    @Nonnull
    Collection<TicketViewState> registerTicketViews( @Nonnull String accountID );

    /**
     * Unregister the ticket views of the given account which are no longer needed.
     * 
     * @param accountID the current account
     */
    void unregisterTicketViews( @Nonnull String accountID );

    /**
     * Add another listener which gets called if the status of one ticket view is changed.
     * @param accountID the current account
     * @param listener which is informed
     */
    void addViewUpdateListener( @Nonnull String accountID, @Nonnull ViewUpdateListener listener );

    /**
     * Register the ticket list and automatically add a {@link ViewUpdateListener}.
     * 
     * @param accountID the current account
     * @param listener the update listener
     * @param startState the current ticket list state
     */
    void registerTicketList( @Nonnull String accountID, @Nonnull TicketListUpdateListener listener, @Nonnull TicketListState startState );

    /**
     * Unregister the ticket list listener and the corresponding {@link ViewUpdateListener}.
     * 
     * @param accountID the current account
     */
    void unregisterTicketList( @Nonnull String accountID );

    /**
     * Update the state of the ticket list so the ticket view states can be updated.
     * 
     * @param accountID the current account
     * @param state the state of the ticket list controller
     */
    void setTicketListState( @Nonnull String accountID, @Nonnull TicketListState state );

    /**
     * Get the condition of the update by the current ticket list state.<br>
     * <b>WARNING - DON'T modify the returned predicate!</b>
     * 
     * @param accountID the current account
     * @return the condition
     */
    Predicate<Integer> getTicketCondition( @Nonnull String accountID );

    /**
     * Get the complete list of registered view definitions.
     *
     * @return the {@link TicketViewDefinition}s
     */
    List<TicketViewDefinition> getViewDefinitions();

    /**
     * Create a new custom view.
     * 
     * @param group the group of the view
     * @param id the id
     * @param name the name
     * @param description the description
     * @param icon the icon
     * @param layout the initial layout
     * @param columns the columns
     * @param data any additional data
     * @return the created view
     */
    @Nonnull
    CustomTicketViewDefinition createCustomView( @Nonnull String group,
                                                 @Nullable String id,
                                                 @Nullable String name,
                                                 @Nullable String description,
                                                 String icon,
                                                 String layout,
                                                 @Nullable List<String> columns,
                                                 byte[] data );

    /**
     * Persist the defined view.
     * 
     * @param view the view
     */
    void putView( @Nonnull CustomTicketViewDefinition view );

    /**
     * Remove the view with the defined id.
     * 
     * @param id the id
     * @return true if view has been removed from the storage.
     */
    boolean removeView( String id );

    /**
     * Set the information about the visibility of the default views.
     * 
     * @param viewVisibilities the visibility configuration
     */
    void setViewVisibilities( List<TicketViewVisibility> viewVisibilities );

    /**
     * Get the information about the visibility of the default views.
     * 
     * @return the visibility configuration
     */
    List<TicketViewVisibility> getViewVisibilities();

    /**
     * Get the list of the sub view grouping definitions.
     * @return the sub view grouping definitions
     */
    @Nonnull
    List<SubViewGroupingDefinition> getSubViewGroupingDefinitions();
    
    /**
     * tries to convert slaves ids from set to bun ids
     * 
     * @param slaveInfoEngine the search engine for the slave infos
     * @param ids the set
     * @param accountId the current account id
     */
    void convertToBunIdsIfNeeded(@Nullable IndexSearchEngine<SlaveInfo> slaveInfoEngine, @Nonnull Set<Integer> ids, GUID accountId);

    /**
     * Singleton class for hiding the implementation.
     */
    class Singleton
    {

        /**
         * Not volatile, so the double-checked locking below relies on the plugin manager handing
         * out a fully built instance; a thread can still see null and then take the lock.
         */
        private static TicketViewManager INSTANCE;

        /**
         * Get the instance of the TicketViewManager.
         * 
         * @return The TicketViewManager-instance
         */
        @Nonnull
        public static TicketViewManager getInstance()
        {
            // Fast path without locking once the instance is set.
            if( INSTANCE == null )
            {
                // Locks on the interface class, so only one thread asks the plugin manager; this
                // keeps two callers from getting different instances.
                synchronized( TicketViewManager.class )
                {
                    // Second check inside the lock: another thread may have set the instance while
                    // this one waited.
                    if( INSTANCE == null )
                    {
                        // The plugin manager supplies the one registered implementation; whatever
                        // it returns is cached for the life of the class.
                        INSTANCE = ServerPluginManager.getInstance().getSingleInstance( TicketViewManager.class );
                    }
                }
            }
            // Returns the cached instance; after the first successful lookup the plugin manager is
            // never asked again.
            return INSTANCE;
        }
    }

}
