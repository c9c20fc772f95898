/*
 * Defines the priority-id ticket field, backed by PriorityManager through the generic fields
 * manager superclass. It supplies a column icon chosen by size and a select-style edit definition.
 * Non-supporters may edit the field only if the mandatory-field settings list priority as anything
 * but hidden for users. Supporters may edit it only if every ticket passes the action check.
 * Values move as a JSON SelectOption under the field key. updateCurrentValue fills the value from
 * the ticket or from the owner's default, updateTicketData parses it back into an Integer id, and
 * getSelectOptions returns search-filtered pages of priorities sorted by descending id.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOptions;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TicketFieldDefinitionPriorityId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{
    public TicketFieldDefinitionPriorityId()
    {
        super( Tickets.FIELD_PRIORITY_ID, PriorityManager.getInstance() );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( Tickets.FIELD_PRIORITY_ID );
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // iconSize is unboxed here, so it must not be null. For example, a size of 24 selects the
        // @2x image, and a size of 48 falls through to the @3x image.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_prio_16.png" );
        }
        else if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_prio_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_prio_16@3x.png" );
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition()
        {
            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                if( !HDUsersAndGroups.isSupporter( currentUserAccount ) )
                {
                    MandatoryFieldsManager mandatoryFieldsManager =
                                                                  ServerPluginManager.getInstance()
                                                                                     .getSingleInstance( MandatoryFieldsManager.class );
                    List<MandatoryFieldVO> mandatoryFieldSettings = mandatoryFieldsManager.getMandatoryFieldSettings();
                    // Takes the first mandatory-field setting whose ticket field is the priority
                    // id. If there is none, the result is null and the method returns false.
                    MandatoryFieldVO<?> mandatoryField = mandatoryFieldSettings.stream()
                                                                               .filter( f -> f.getTicketField()
                                                                                              .equals( Tickets.FIELD_PRIORITY_ID ) )
                                                                               .findFirst()
                                                                               .orElse( null );
                    // A non-supporter gets the field exactly when such a setting exists and its
                    // user setting is not HIDDEN. The ticket list is not consulted in this case.
                    if( mandatoryField != null && mandatoryField.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN )
                    {
                        return true;
                    }
                    return false;
                }
                // Unlike the owner field, a null ticket list leaves the field available to
                // supporters.
                if( tickets != null )
                {
                    // The action with id 3 is checked per ticket with that ticket's permission
                    // info, and any non-null result refuses the field.
                    ActionVO action = ActionManager.getInstance().get( 3 );
                    for( TicketVO ticket : tickets )
                    {
                        if( TicketManager.getTicketActionChecker().checkAction( action, ticket,
                                                                                TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
                        {
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                String value = values.get( getFieldKey() );
                // A missing entry, or an option with an empty value, leaves the priority
                // unchanged. Priority cannot be cleared here.
                if( !StringFunctions.isEmpty( value ) )
                {
                    SelectOption selectOption = (SelectOption)new Json().fromJson( value, SelectOption.class );
                    String valueString = selectOption.getValue();
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        // A value that is not numeric makes Integer.valueOf throw
                        // NumberFormatException.
                        Integer prioId = Integer.valueOf( valueString );
                        if( prioId != null )
                        {
                            ticketData.put( Tickets.FIELD_PRIORITY_ID, prioId );
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                // 0 stays the id when there is no ticket and no default priority.
                int prioId = 0;
                if( ticket != null )
                {
                    prioId = ticket.getPriorityID();
                }
                else
                {
                    DefaultValuesManager defaultValuesManager =
                                                              ServerPluginManager.getInstance()
                                                                                 .getSingleInstance( DefaultValuesManager.class );
                    // With a null ownerId, a null account is passed to the default-value lookup.
                    UserAccount ownerAccount = ownerId == null ? null : UserManager.getInstance().getUserAccount( ownerId );
                    Integer defaultPriorityID = defaultValuesManager.getDefaultPriorityID( ownerAccount );
                    if( defaultPriorityID != null )
                    {
                        prioId = defaultPriorityID;
                    }
                }
                SelectOption option = new SelectOption( null, "" );
                // An id that PriorityManager does not know, such as the fallback 0 if no priority
                // has it, produces the empty placeholder option.
                PriorityVO priorityVO = PriorityManager.getInstance().get( prioId );
                if( priorityVO != null )
                {
                    option = new SelectOption( String.valueOf( prioId ), priorityVO.getDisplayValue(), String.valueOf( priorityVO.getId() ) );
                }
                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionPriorityId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionPriorityId.this.getDisplayName();
            }

            @Override
            public SelectOptions getSelectOptions( List<TicketVO> ticketVO, String searchTerm, int chunkSize, int currentSize )
            {
                ArrayList<SelectOption> list = new ArrayList<SelectOption>();
                // Sorts in descending id order, so ids 1, 2 and 3 come out as 3, 2, 1.
                Comparator<PriorityVO> comparator = new Comparator<PriorityVO>()
                {

                    @Override
                    public int compare( PriorityVO o1, PriorityVO o2 )
                    {
                        return o2.getId() - o1.getId();
                    }
                };

                List<PriorityVO> prios = PriorityManager.getInstance().getAll( true );
                // Sorts the list returned by getAll in place.
                prios.sort( comparator );
                for( PriorityVO priorityVO : prios )
                {
                    String priorityDisplayValue = priorityVO.getDisplayValue();
                    // A null display value is treated as empty, so it matches only an empty search
                    // term. searchTerm itself must not be null.
                    if( priorityDisplayValue == null )
                    {
                        priorityDisplayValue = "";
                    }
                    // Matching is a case-insensitive substring test. For example, the term "hi"
                    // matches "High".
                    if( priorityDisplayValue.toLowerCase().contains( searchTerm.toLowerCase() ) )
                    {
                        list.add( new SelectOption( String.valueOf( priorityVO.getId() ), priorityDisplayValue,
                                                   String.valueOf( priorityVO.getId() ) ) );
                    }
                }
                // currentSize counts the options already delivered. If it exceeds the number of
                // matches, an empty page with total 0 is returned.
                if( list.size() < currentSize )
                {
                    return new SelectOptions( new ArrayList<SelectOption>(), 0 );
                }
                // Returns the next page of up to chunkSize options, together with the total match
                // count. For example, with 5 matches, currentSize 2 and chunkSize 10, the page
                // holds entries 2 to 4 and the total is 5. When currentSize equals the match
                // count, the page is empty but the total is still reported. The page is a subList
                // view backed by the local list.
                List<SelectOption> subList = list.subList( currentSize, Math.min( list.size(), currentSize + chunkSize ) );
                return new SelectOptions( subList, list.size() );
            }
        };
    }
}
