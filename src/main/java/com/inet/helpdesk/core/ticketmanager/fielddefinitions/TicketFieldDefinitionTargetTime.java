/*
 * Defines the ticket's target-time field and how it is edited through a text input. The edit
 * definition offers the field only to supporters, and only when the action with ID -30 passes the
 * action check for every selected ticket. Input is parsed from either "hours:minutes" or a plain
 * number into an integer and stored in the mutable ticket data. The current value is filled back
 * from the outer field's display value.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

/**
 * Field the contains the target time of a ticket
 */
public class TicketFieldDefinitionTargetTime extends AbstractTicketFieldDefinitionWithField<Integer> {

    /**
     * Default constructor
     */
    public TicketFieldDefinitionTargetTime() {
        super( Tickets.FIELD_TARGET_TIME, true, false );
    }

    @Override
    public FieldEditDefinition getEditDefinition() {
        return new FieldEditDefinition()
        {

            @Override
            public boolean isAvailable( List<TicketVO> tickets ) {
                // Non-supporters never see the field, whatever tickets are selected.
                if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) ) {
                    return false;
                }
                if( tickets != null ) {
                    ActionVO action = ActionManager.getInstance().get( -30 );
                    for( TicketVO ticket : tickets ) {
                        // A non-null result from the checker means the action is not allowed for
                        // this ticket, so one blocked ticket hides the field for the whole
                        // selection.
                        if( TicketManager.getTicketActionChecker().checkAction( action, ticket,
                                        TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null ) {
                            return false;
                        }
                    }
                }
                // A null list skips the per-ticket check, so a supporter gets the field.
                return true;
            }

            @Override
            public void updateTicketData( MutableTicketData data, Map<String, String> values ) {
                String value = values.get( getFieldKey() );
                // Empty input clears the target time by storing null.
                if( StringFunctions.isEmpty( value ) ) {
                    data.put( Tickets.FIELD_TARGET_TIME, null );
                    return;
                }
                try {
                    String[] split = value.split( ":" );
                    // Two parts are hours and minutes, e.g. "2:30" gives 2 * 60 + 30 = 150.
                    if( split.length == 2 ) {
                        int targettime = Integer.parseInt( split[0] );
                        targettime *= 60;
                        targettime += Integer.parseInt( split[1] );

                        data.put( Tickets.FIELD_TARGET_TIME, targettime );
                        return;
                    } else if( split.length == 1 ) {
                        // A single number is stored unchanged, so "90" and "1:30" both yield 90.
                        int targettime = Integer.parseInt( split[0] );

                        data.put( Tickets.FIELD_TARGET_TIME, targettime );
                        return;
                    }
                } catch( Throwable e ) {
                    // Parse errors are only logged at debug level; control then falls through to
                    // the client error below.
                    HDLogger.debug( e );
                }
                // Reached for zero or three or more parts, or any non-numeric part, e.g. "1:2:3";
                // because split drops trailing empty strings, "1:" counts as one part and stores
                // 1.
                throw new ClientMessageException( getDisplayName() + ": " + Tickets.MSG.getMsg( "error.targettime.invalidformat" ) );
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> data ) {
                if( ticket != null ) {
                    // Without a ticket the input starts empty.
                    data.put( getFieldKey(), TicketFieldDefinitionTargetTime.this.getDisplayValue( ticket ) );
                } else {
                    data.put( getFieldKey(), "" );
                }
            }

            @Override
            public String getFieldKey() {
                // Sharing the outer key keeps updateTicketData reading the same map entry that
                // updateCurrentValue writes.
                return TicketFieldDefinitionTargetTime.this.getKey();
            }

            @Override
            public String getDisplayType() {
                return TEXTINPUT;
            }

            @Override
            public String getDisplayName() {
                return TicketFieldDefinitionTargetTime.this.getDisplayName();
            }

        };
    }

}
