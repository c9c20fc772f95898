/*
 * Shows the name of the ticket owner's user group as a ticket column. Display values and
 * sort-group keys follow the same chain, from ticket to owner account to the group ID stored on
 * it; the display value then looks up the group record for its name. Grouping keys on the numeric
 * group ID and turns it back into a labelled group, while sorted iteration goes through the user
 * search engine.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The owner's usergroup
 */
public class TicketFieldDefinitionTicketOwnerGroupId extends AbstractTicketFieldDefinitionForTicketOwner {

    /**
     * New instance
     */
    public TicketFieldDefinitionTicketOwnerGroupId() {
        super( HDUsersAndGroups.FIELD_GROUP_ID );
    }

    @Override
    public String getDisplayValue( TicketVO ticket ) {
        // Any missing link gives null: no owner, no account, no stored group ID, or no matching
        // group record.
        GUID ownerId = ticket.getOwnerID();
        if( ownerId == null ) {
            return null;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( ownerId );
        if( account == null ) {
            return null;
        }
        Integer value = account.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
        if( value == null ) {
            return null;
        }
        UserGroupVO usergroup = UserGroupVOManager.getInstance().get( value );
        if( usergroup == null ) {
            return null;
        }
        return usergroup.getDisplayValue();
    }

    @Override
    public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_GROUP_ID );
    }

    @Override
    public SortGroupInformation getSortGroupInformation() {
        // The key resolver maps a group ID string back to a group label; an empty key gets the
        // unset label.
        return new ByIDSortGroupInformation( "ticketowner." + HDUsersAndGroups.FIELD_GROUP_ID, ( key ) -> {
            if( StringFunctions.isEmpty( key ) ) {
                return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
            }
            // Keys come from getSortGroupKey below as decimal strings, e.g. "7", which parse back
            // to group 7; an ID with no group record also falls back to the unset label.
            UserGroupVO usergroup = UserGroupVOManager.getInstance().get( Integer.parseInt( key ) );
            String sortName = usergroup == null ? Tickets.MSG.getMsg( "value.unset" ) : usergroup.getDisplayValue();
            return new SortGroup( sortName, false, null );

        } )
        {
            @Override
            public String getSortGroupKey( TicketVO ticket ) {
                // Keys by group ID rather than name, so two groups with the same display name
                // still get distinct keys; null when the owner, the account or the stored ID is
                // absent.
                GUID ownerId = ticket.getOwnerID();
                if( ownerId == null ) {
                    return null;
                }
                UserAccount account = UserManager.getInstance().getUserAccount( ownerId );
                if( account == null ) {
                    return null;
                }
                Integer value = account.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
                return value == null ? null : value.toString();
            }
        };
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition() {
        return new FieldSortedIteratorDefinition( "ownerid", UserManager.getInstance().getSearchEngine(), "groupid" );
    }
}
