/*
 * Defines the ticket field that holds the owner GUID and gives the ticket editor an edit
 * definition for it. The editor offers the field only to supporters, and only for a non-empty
 * ticket list in which every ticket passes the action check. Values travel between ticket and form
 * as a JSON-serialized SelectOption stored under the field key. updateCurrentValue writes the
 * current owner into the map, and updateTicketData reads the submitted option back and stores a
 * GUID or null in the mutable ticket data. Sorting is handed to the user manager's search engine.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

public class TicketFieldDefinitionOwnerId extends AbstractTicketFieldDefinitionWithUser
{
    /**
     * Binds this definition to the owner GUID field, so getKey returns that field's key.
     */
    public TicketFieldDefinitionOwnerId()
    {
        super(Tickets.FIELD_OWNER_GUID);
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition()
        {
            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                // A user who is not a supporter never gets the field, whatever tickets are passed.
                if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
                {
                    return false;
                }
                if( tickets != null )
                {
                    // The action with id -10 is looked up once and checked against each ticket
                    // with that ticket's own permission info. Any non-null result from checkAction
                    // makes the field unavailable for the whole selection.
                    ActionVO action = ActionManager.getInstance().get( -10 );
                    for( TicketVO ticket : tickets )
                    {
                        if( TicketManager.getTicketActionChecker().checkAction( action, ticket,
                                                                                TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
                        {
                            return false;
                        }
                    }
                }
                // A null or empty ticket list also yields false, even for a supporter.
                return tickets != null && !tickets.isEmpty();
            }

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                // A missing or empty entry leaves the owner untouched.
                String value = values.get( getFieldKey() );
                if( !StringFunctions.isEmpty( value ) )
                {
                    SelectOption selectOption = (SelectOption)new Json().fromJson( value, SelectOption.class );
                    String valueString = selectOption.getValue();
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        // A string that GUID.valueOf turns into null also leaves the owner
                        // unchanged.
                        GUID ticketOwnerID = GUID.valueOf( valueString );
                        if( ticketOwnerID != null )
                        {
                            ticketData.put( Tickets.FIELD_OWNER_GUID, ticketOwnerID );
                        }
                    }
                    else
                    {
                        // An option that is present but has an empty value clears the owner, which
                        // differs from a missing entry that changes nothing.
                        ticketData.put( Tickets.FIELD_OWNER_GUID, null );
                    }
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                // With no ticket, the owner stays null and the empty option below is written.
                GUID ticketOwnerID = null;
                if( ticket != null )
                {
                    ticketOwnerID = ticket.getOwnerID();
                }

                // The placeholder option has a null value and an empty label. It is kept when
                // there is no owner or no account is found for the owner's GUID.
                SelectOption option = new SelectOption( null, "" );
                if( ticketOwnerID != null )
                {
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( ticketOwnerID );
                    if( userAccount != null )
                    {
                        // The GUID string is used as both the option value and its third argument,
                        // with the account's display name as the label.
                        option = new SelectOption( ticketOwnerID.toString(), userAccount.getDisplayName(), ticketOwnerID.toString() );
                    }
                }
                // Written in the same JSON form that updateTicketData parses, so a round trip
                // keeps the owner.
                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                // The qualified this reaches the enclosing field definition, not the anonymous
                // edit definition.
                return TicketFieldDefinitionOwnerId.this.getKey();
            }

            @Override
            public String getDisplayType()
            {
                return OWNER;
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionOwnerId.this.getDisplayName();
            }
        };
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        // Sorts on the "ownerid" field through the user search engine, using the
        // "useraccountdisplayname" key.
        return new FieldSortedIteratorDefinition( "ownerid", UserManager.getInstance().getSearchEngine(), "useraccountdisplayname" );
    }

}
