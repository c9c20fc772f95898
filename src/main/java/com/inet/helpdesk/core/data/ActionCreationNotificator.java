package com.inet.helpdesk.core.data;

import javax.annotation.Nonnull;

/**
 * Provides a way to register for creations of actions
 */
public interface ActionCreationNotificator
{
    /**
     * Notifies all registered {@link ActionCreationListener}s about a new action created with the given id.
     * 
     * @param actionId the id of the newly created action
     * @see ActionCreationListener#actionCreated(int)
     */
    void notifyAboutNewlyCreatedAction( int actionId );

    /**
     * Registers the given {@link ActionCreationListener}.
     * 
     * @param listener to register, must not be <code>null</code>
     * @throws NullPointerException if listener is <code>null</code>
     */
    void registerListener( @Nonnull ActionCreationListener listener );

    /**
     * Unregisters the given {@link ActionCreationListener}.
     * 
     * @param listener to unregister, must not be <code>null</code>
     * @throws NullPointerException if listener is <code>null</code>
     */
    void unregisterListener( @Nonnull ActionCreationListener listener );

    /**
     * Listener for action creation
     */
    interface ActionCreationListener
    {
        /**
         * Called if an action is created with the given id.
         * 
         * @param actionId the id of the newly created action
         */
        void actionCreated( int actionId );

    }
}
