package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.Field;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Modification event for a ticket.
 */
public class ChangedTicketVO {

    private TicketVO oldTicket;
    private TicketVO newTicket;
    private Set<Integer> stepIDs;


    /**
     * Creates a ChangedTicketVO instance containing old and new state of the ticket.
     * At least one of the two ticket instances must not be null.
     * The IDs of both instances (if provided) must be the same.
     *
     * @param oldTicket ticket state before modification
     * @param newTicket ticket state after modification
     * @param stepIDs   modified/added/removed steps
     */
    public ChangedTicketVO(@Nullable TicketVO oldTicket, @Nullable TicketVO newTicket, @Nullable Set<Integer> stepIDs) {
        // A null ticket on one side stands for creation or deletion, but an event with neither
        // side has nothing to report.
        if (oldTicket == null && newTicket == null) {
            throw new IllegalArgumentException("You must provide at least one TicketVO instance");
        } else if (oldTicket != null && newTicket != null && oldTicket.getID() != newTicket.getID()) {
            throw new IllegalArgumentException(String.format("IDs of provided tickets must be the same: %d != %d", oldTicket.getID(), newTicket.getID()));
        }
        this.oldTicket = oldTicket;
        this.newTicket = newTicket;
        // Null means the steps are unknown and empty means no steps changed, so the two are kept
        // apart.
        if (stepIDs == null) {
            this.stepIDs = null;
        } else if (stepIDs.isEmpty()) {
            this.stepIDs = Collections.emptySet();
        } else {
            // The set is copied, so later changes to the caller's set do not affect this event.
            this.stepIDs = Collections.unmodifiableSet(new HashSet<>(stepIDs));
        }
    }

    /**
     * Returns the ID of the modified ticket.
     *
     * @return ticket ID
     */
    public int getTicketID() {
        // The constructor guarantees at least one ticket is non-null, and when both are present
        // they share the same ID.
        return oldTicket != null ? oldTicket.getID() : newTicket.getID();
    }

    /**
     * Returns the old state of the changed ticket.
     *
     * @return old ticket or null
     */
    @Nullable
    public TicketVO getOldTicket() {
        return oldTicket;
    }


    /**
     * Returns the new state of the changed ticket.
     *
     * @return new ticket or null
     */
    @Nullable
    public TicketVO getNewTicket() {
        return newTicket;
    }


    /**
     * Returns an unmodifiable set with all changed, added or removed step IDs
     * (= IDs of created, updated and deleted steps).
     * A returned empty set means no steps were changed. If null is returned we can't say anything
     * about steps.
     *
     * @return set of affected step IDs, empty set or null
     */
    @Nullable
    public Set<Integer> getReaStepIDs() {
        return stepIDs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChangedTicket: " + this.getTicketID());
        // Every registered attribute and field is compared, so the output lists only the values
        // that differ between old and new.
        for(TicketAttribute attr : ServerPluginManager.getInstance().get(TicketAttribute.class)) {
            this.appendIfDiff(attr, sb);
        }
        for(TicketField<?> attr : ServerPluginManager.getInstance().get(TicketField.class)) {
            this.appendIfDiff(attr, sb);
        }
        return sb.toString();
    }

    private <T> void appendIfDiff(Field<T> attr, StringBuilder sb) {
        // A missing side counts as null, so a created or deleted ticket shows every non-null value
        // as changed.
        T left = oldTicket != null ? oldTicket.getFieldOrAttributeValue(attr) : null;
        T right = newTicket != null ? newTicket.getFieldOrAttributeValue(attr) : null;

        if(!Objects.equals(left, right)) {
            sb.append('\n').append(attr.getKey()).append(':').append(left).append(" -> ").append(right);
        }
    }
}
