package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.ArrayList;

@JsonData
public class TicketPermissionsInfo implements Serializable {

    /**
     * The first five constants can be set through the boolean constructor; the other three only
     * through the list constructor or addPermission.
     */
    public static enum TicketPermission {
        EDITABLE,
        FINISHABLE,
        ANSWERABLE,
        ESCALATABLE,
        READABLE,
        DELETABLE,
        COMMENTABLE,
        BUNDABLE
    }

    private static final long serialVersionUID = 1L;

    private ArrayList<TicketPermission> permissions;

    /**
     * Needed for deserialization; it leaves the permission list null, so every accessor would
     * throw until the list is set.
     */
    @SuppressWarnings("unused")
    private TicketPermissionsInfo() {}

    /**
     * Create a permission object with all permissions set by their parameters (true if current user has the permission to
     * execute the action)
     */
    public TicketPermissionsInfo( boolean editable, boolean finishable, boolean answerable, boolean escalatable, boolean readable ) {
        this.permissions = new ArrayList<TicketPermission>();
        if( editable ) {
            this.permissions.add( TicketPermission.EDITABLE );
        }
        if( finishable ) {
            this.permissions.add( TicketPermission.FINISHABLE );
        }
        if( answerable ) {
            this.permissions.add( TicketPermission.ANSWERABLE );
        }
        if( escalatable ) {
            this.permissions.add( TicketPermission.ESCALATABLE );
        }
        if( readable ) {
            this.permissions.add( TicketPermission.READABLE );
        }
    }

    /**
     * Creates a ticket permission info object with given permissions
     * @param permissions list, the user has on the ticket
     */
    public TicketPermissionsInfo( ArrayList<TicketPermission> permissions ) {
        // The given list is kept, not copied, so later changes by the caller show up here, and
        // getPermissions hands out the same list.
        this.permissions = permissions;
    }
    
    /**
     * Add permission to the list of permissions.
     * @param permission to add
     */
    public void addPermission(TicketPermission permission) {
        // Duplicates are not checked, so adding a permission twice stores it twice.
        permissions.add(permission);
    }

    /**
     * @return true, if user has the right to answer this ticket
     */
    public boolean isAnswerable() {
        return permissions.contains(TicketPermission.ANSWERABLE);
    }

    /**
     * @return true, if user has the permission to edit this ticket
     */
    public boolean isEditable() {
        return permissions.contains(TicketPermission.EDITABLE);
    }

    /**
     * @return true, if user has the permission to finish this ticket
     */
    public boolean isFinishable() {
        return permissions.contains(TicketPermission.FINISHABLE);
    }

    /**
     * @return true if user has the permission to escalate this ticket
     */
    public boolean isEscalatable() {
        return permissions.contains(TicketPermission.ESCALATABLE);
    }

    /**
     * @return true if user has the permission to read this ticket
     */
    public boolean isReadable() {
        return permissions.contains(TicketPermission.READABLE);
    }

    /**
     * @return true if user has the permission to delete this ticket
     */
    public boolean isDeletable() {
        return permissions.contains(TicketPermission.DELETABLE);
    }

    /**
     * @return true if user has the permission to comment on this ticket
     */
    public boolean isCommentable() {
        return permissions.contains(TicketPermission.COMMENTABLE);
    }

    /**
     * @return true if user has the permission to add the ticket to an other or destroy one of its bundles
     */
    public boolean isBundable() {
        return permissions.contains(TicketPermission.BUNDABLE);
    }

    /**
     * @return a List of all permissions
     */
    public ArrayList<TicketPermission> getPermissions() {
        return permissions;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof TicketPermissionsInfo)) {
            // For any other type this falls back to identity comparison.
            return super.equals(obj);
        }
        final TicketPermissionsInfo tpi = (TicketPermissionsInfo) obj;
        if (tpi.permissions == null) {
            return this.permissions == null;
        }
        if (this.permissions == null) {
            return false;
        }
        // Equal size plus containment treats the lists as sets only when neither holds duplicates;
        // for example, [EDITABLE, EDITABLE] and [EDITABLE, READABLE] compare unequal, but the
        // reverse check is never made, so equality can depend on which side is called.
        if (tpi.permissions.size() != this.permissions.size()) {
            return false;
        }
        for (TicketPermission tp : tpi.permissions) {
            if (!this.permissions.contains(tp)) {
                return false;
            }
        }
        return true;
    }
}
