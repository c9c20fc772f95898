package com.inet.dbupdater;

/** 
 * Listener class that allows informing of the classes using us about the progress of the update process.
**/
public interface UpdaterListener {
    /**
     * Listener method to be called for every event of the running update process
     * 
     * @param event
     *            event describing the progress.
     */
    void notifyDbUpdate(UpdaterEvent event);
}
