/*
 * Describes the ticket field that references a resource group by GUID, with null as its default.
 * Its search tag offers a string map from each resource group id, deactivated groups included, to
 * its display name, and valueToString renders a group with its chain of parent groups. When the
 * resource changes on a ticket that was an inquiry before the operation, the change text goes into
 * an authorization step added in the same operation if there is one, otherwise into the usual
 * field-change step; other tickets get no change step.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Field with a {@link GUID} reference to a resource.
 */
@InternalApi
public class TicketFieldResourceGuid extends TicketField<GUID>
{

    /**
     * The key for the resource id field
     */
    public static final String KEY = "resourceid";

    /**
     * Initialize a field for the ticket's group guid
     */
    public TicketFieldResourceGuid()
    {
        super( createSearchTag(), null );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.StringMap, true, GuidTokenizer.INSTANCE, 100,
                                          KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return Tickets.getFieldDisplayName( "resourceid" );
            }

            @Override
            public Map<String, String> getMapData()
            {
                // Keys are the GUIDs as strings because the tag is a StringMap; Collectors.toMap
                // throws IllegalStateException if two groups produce the same key.
                return UserGroupManager.getInstance()
                                               .getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE )
                                               .stream()
                                               .collect( Collectors.toMap( e -> e.getID().toString(),
                                                                           UserGroupInfo::getDisplayName ) );
            }
        };
    }

    @Override
    public GUID copyValue( GUID value )
    {
        // The same GUID instance is returned, so copies share the resource reference.
        return value;
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // End users viewing a slave ticket see the resource of its master.
        return master;
    }

    @Override
    public String valueToString( GUID resId )
    {
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserGroupInfo ressourceGroup = groupManager.getGroup( resId );
        if( ressourceGroup != null )
        {
            String displayName = ressourceGroup.getDisplayName();
            GUID parentID = ressourceGroup.getParentID();
            // Walks up the parent chain, prefixing each ancestor's name; a group "Printers" under
            // "Hardware" under "IT" becomes "IT \ Hardware \ Printers".
            while( parentID != null )
            {
                UserGroupInfo parent = groupManager.getGroup( parentID );
                // A parent id that resolves to no group ends the walk and keeps the path built so
                // far.
                if( parent == null )
                {
                    break;
                }
                displayName = parent.getDisplayName() + " \\ " + displayName;
                parentID = parent.getParentID();
            }
            return displayName;
        }
        // An id that resolves to no group yields the localized "value.deleted" message rather than
        // null.
        return Tickets.MSG.getMsg( "value.deleted" );
    }

    @Override
    protected int getFieldChangeReaStepActionId()
    {
        return -29;
    }

    @Override
    public OperationNewReaStep createStringFieldChangeReaStep( GUID oldFieldValue,
                                                               GUID newFieldValue,
                                                               OperationChangedTicket ticket )
    {
        // The check uses the ticket state before this operation, so only tickets that were
        // inquiries at that point get a change step at all.
        if( ticket.getOldTicket().get().isInquiry() )
        {
            // If the operation also added an authorization step, the change text overwrites that
            // step's description and null is returned, so no separate step is created.
            OperationNewReaStep authorizationStep = findAuthorizationStep( ticket );
            if( authorizationStep != null )
            {
                authorizationStep.getFields()
                                 .put(
                                       ReaStepVO.FIELD_DESC,
                                       constructReaStepDescriptionForFieldChange(
                                                                                  oldFieldValue,
                                                                                  newFieldValue ) );
                return null;
            }
            // Without an authorization step the inherited handling builds the usual field-change
            // step.
            return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, ticket );
        }
        return null;

    }

    @Nullable
    private OperationNewReaStep findAuthorizationStep( OperationChangedTicket ticket )
    {
        // Returns the first step added in this operation that has action id 5, or null if there is
        // none; intValue requires every added step to carry an action id attribute.
        for( OperationNewReaStep step : ticket.getAddedReaSteps() )
        {
            // action id 5 marks the authorization step
            if( step.getAttributes().get( ReaStepVO.ATTRIBUTE_ACTION_ID ).intValue() == 5 )
            {
                return step;
            }
        }
        return null;
    }

    @Override
    public String getFieldDisplayName( Locale locale )
    {
        return Tickets.getFieldDisplayName(getKey(), locale);
    }
}
