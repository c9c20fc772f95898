package com.inet.helpdesk.core.ticketmanager;

import com.inet.search.SearchTag;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for injecting custom searchable values into tickets by a search tag. The value for a ticket is
 * provided by {@link #getValue(int)}.<br>
 * Value changes can be reported to the listeners returned by {@link #getValueChangeListeners()}.
 *
 */
public abstract class PluggableTicketSearchTag<VALUE> {

    /**
     * Listener that is notified whenever the value of this search tag changes for a given ticket ID. Will be notified
     * per ticket ID. 3 tickets changing their search tag value will lead to 3 notifications.
     */
    public interface PluggableTicketSearchTagValueChangeListener<VALUE> {

        /**
         * Will be triggered when the search tag's value has changed for some ticket
         * 
         * @param ticketID the ID of the ticket this executes for
         * @param oldValue the value before the change. Maybe null
         * @param newValue the new value after the change. Maybe null
         */
        public void valueChanged(int ticketID, VALUE oldValue, VALUE newValue);

    }

 
    private final SearchTag searchTag;
    /**
     * A HashSet, so adding the same listener twice does not lead to double notification.
     */
    private Set<PluggableTicketSearchTagValueChangeListener<VALUE>> valueChangeListeners = new HashSet<>();
    
    /**
     * Must be called by inheriting classes if they are to populate the search tag with search values in {@link #getValue(int)}.
     *  
      * @param searchTag the search tag
     */
    public PluggableTicketSearchTag(SearchTag searchTag) {
        // Fails fast so getSearchTag never returns null.
        if(searchTag==null) {
            throw new IllegalArgumentException("searchTag must not be null");
        }
        this.searchTag = searchTag;
    }

    /**
     * Adds a change listener to be notified of future value changes.
     * 
     * @param listener the listener to notify for value changes. Must not be null.
     * 
     * @throws IllegalArgumentException when a null listener is passed
     */
    public final void addValueChangeListener(PluggableTicketSearchTagValueChangeListener<VALUE> listener) {
        if(listener==null) {
            throw new IllegalArgumentException("value change listener must not be null");
        }
        valueChangeListeners.add(listener);
    }
    
    /**
     * The search tag that shall be provided in the output. Will be read together with data from inheriting class.
     * 
     * @return the search tag
     */
    public final SearchTag getSearchTag() {
        return searchTag;
    }

    /**
     * Returns the registered value change listeners for future value changes.
     * 
     * @return the listeners for value change. Never null, empty if no listener is registered yet. 
     */
    protected final Set<PluggableTicketSearchTagValueChangeListener<VALUE>> getValueChangeListeners() {
        // With no listener registered yet an empty set is returned, so reporting a change notifies no one.
        if(valueChangeListeners.isEmpty()) {
            return Collections.emptySet();
        }
        return valueChangeListeners;
    }
    
    /**
     * Returns the value of this extended to the given ticket. All content delivered here will be searchable as part of the "tags"
     * 
     * @param ticketID the ID of the ticket to get the value for
     * @return the value for the ticket
     */
    public abstract VALUE getValue(int ticketID);
    

}
