package com.inet.dbupdater;

/**
 * 
 * general interface for objects which need to register UpdateListeners
 */
public interface IEventDispatchable
{

    /**
     * set the UpdaterEventDispatcher for this object.
     * 
     * @param dispatcher
     *            the dispatcher
     */
    public void setDispatcher( UpdaterEventDispatcher dispatcher );

}
