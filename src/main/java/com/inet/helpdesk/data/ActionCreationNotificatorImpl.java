/*
 * Keeps a thread-safe list of action-creation listeners and passes each new action id to every
 * registered listener in registration order.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ActionCreationNotificator;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActionCreationNotificatorImpl implements ActionCreationNotificator {

    private final CopyOnWriteArrayList<ActionCreationListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void notifyAboutNewlyCreatedAction(int actionID) {
        // The loop runs over a snapshot of the copy-on-write list, so listeners may register or
        // unregister during a notification without disturbing it.
        for (ActionCreationListener l : listeners) {
            try {
                l.actionCreated(actionID);
            } catch (Throwable t) {
                HDLogger.error(t);
            }
        }
    }

    @Override
    public void registerListener(ActionCreationListener listener) {
        // Null is ignored; adding the same listener twice keeps both entries, so it would be
        // notified twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(ActionCreationListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

}
