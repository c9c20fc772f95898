/*
 * Defines the classification ticket field: its column icon, and an edit definition the ticket UI
 * uses to decide whether the field can be edited, to show the current value, to list choices and
 * to write a choice back. Values travel as JSON-encoded SelectOption objects stored under the
 * field key, so the output of updateCurrentValue and getSelectOptions is what updateTicketData
 * later parses. Classification data comes from the ClassificationManager singleton, which is also
 * handed to the superclass. Availability depends on the current user: non-supporters follow the
 * mandatory-field settings, supporters the action check on every given ticket.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldClassificationId;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOptions;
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

public class TicketFieldDefinitionClassificationId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{

    /**
     * constructor
     */
    public TicketFieldDefinitionClassificationId()
    {
        super( Tickets.FIELD_CLASSIFICATION_ID, ClassificationManager.getInstance() );
    }


    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16.png" );
        }
        if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16@3x.png" );
    }


    @Override
    public FieldEditDefinition getEditDefinition()
    {
        // A new anonymous definition is built on each call; it keeps no state and reads the
        // managers and the current user at call time.
        return new SelectEditDefinition()
        {
            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                // For a non-supporter the tickets are not inspected: the field is offered only
                // when a mandatory-field setting for the classification field exists and its user
                // setting is not HIDDEN, so with no such setting it is unavailable.
                if( !HDUsersAndGroups.isSupporter( currentUserAccount ) )
                {
                    // if user is not supporter, the field must not be hidden
                    @SuppressWarnings("unchecked")
                    MandatoryFieldsManager mandatoryFieldsManager = (MandatoryFieldsManager)ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class );
                    List<MandatoryFieldVO> mandatorySettings = mandatoryFieldsManager.getMandatoryFieldSettings();
                    MandatoryFieldVO<?> genericFieldMandatory = mandatorySettings.stream()
                            .filter( f -> ((Object)f.getTicketField()).equals( Tickets.FIELD_CLASSIFICATION_ID ) )
                            .findFirst()
                            .orElse( null );
                    if( genericFieldMandatory != null && genericFieldMandatory.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN )
                    {
                        return true;
                    }
                    return false;
                }

                // Supporters: a null ticket list means available; otherwise one ticket for which
                // checkAction on action -28, with that ticket's permission info, returns non-null
                // makes the field unavailable for the whole selection.
                if( tickets != null )
                {
                    ActionVO action = ActionManager.getInstance().get( -28 );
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


            // Reads back the JSON option: its value string is parsed as the classification ID and
            // stored. A missing or empty entry, or an empty option value, leaves ticketData
            // unchanged; non-numeric text makes Integer.valueOf throw NumberFormatException.
            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                String value = values.get( getFieldKey() );
                if( !StringFunctions.isEmpty( value ) )
                {
                    SelectOption selectOption = new Json().fromJson( value, SelectOption.class );
                    String valueString = selectOption.getValue();
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        Integer classificationId = Integer.valueOf( valueString );
                        if( classificationId != null )
                        {
                            ticketData.put( Tickets.FIELD_CLASSIFICATION_ID, classificationId );
                        }
                    }
                }
            }


            // A ticket supplies its own classification ID; with a null ticket
            // TicketFieldClassificationId.DEFAULT_ID is shown instead.
            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                int classificationId = 0;
                if( ticket != null )
                {
                    classificationId = ticket.getClassificationID();
                }
                else
                {
                    classificationId = TicketFieldClassificationId.DEFAULT_ID;
                }
                // Fallback when the ID matches no classification: an option with a null value and
                // an empty label, still written as JSON.
                SelectOption option = new SelectOption( null, "" );
                ClassificationVO classificationVO = ClassificationManager.getInstance().get( classificationId );
                if( classificationVO != null )
                {
                    // Value and third argument are both the ID as text, the same shape
                    // getSelectOptions builds; ID 5 gives "5".
                    option = new SelectOption( String.valueOf( classificationId ), classificationVO.getDisplayValue(),
                            String.valueOf( classificationVO.getId() ) );
                }
                values.put( getFieldKey(), new Json().toJson( option ) );
            }


            // Delegates to the enclosing definition so the values map is keyed by the field's own
            // key.
            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionClassificationId.this.getKey();
            }


            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionClassificationId.this.getDisplayName();
            }


            // Builds one page of choices: all classifications from getAll(true) are sorted by
            // display value ignoring case, kept when that value contains searchTerm ignoring case,
            // then cut to at most limit entries starting at offset. The total passed to
            // SelectOptions counts all matches, not the page.
            @Override
            public SelectOptions getSelectOptions( List<TicketVO> tickets, String searchTerm, int limit, int offset )
            {
                List<SelectOption> list = new ArrayList<>();
                Comparator<ClassificationVO> comparator = new Comparator<ClassificationVO>()
                {
                    @Override
                    public int compare( ClassificationVO o1, ClassificationVO o2 )
                    {
                        return o1.getDisplayValue().compareToIgnoreCase( o2.getDisplayValue() );
                    }
                };

                List<ClassificationVO> calssifications = ClassificationManager.getInstance().getAll( true );
                calssifications.sort( comparator );

                for( ClassificationVO classificationVO : calssifications )
                {
                    String classificationDisplayValue = classificationVO.getDisplayValue();
                    // A null display value counts as empty, so it matches only an empty search
                    // term.
                    if( classificationDisplayValue == null )
                    {
                        classificationDisplayValue = "";
                    }
                    if( classificationDisplayValue.toLowerCase().contains( searchTerm.toLowerCase() ) )
                    {
                        list.add( new SelectOption( String.valueOf( classificationVO.getId() ), classificationDisplayValue,
                                String.valueOf( classificationVO.getId() ) ) );
                    }
                }

                // Example with 25 matches and limit 10: offset 20 gives entries 20 to 24 with
                // total 25; offset 25 gives an empty page with total 25; offset 30 takes this
                // branch, an empty page with total 0.
                if( list.size() < offset )
                {
                    return new SelectOptions( new ArrayList<>(), 0 );
                }
                else
                {
                    // Math.min keeps the end index inside the list when fewer than limit entries
                    // remain.
                    List<SelectOption> subList = list.subList( offset, Math.min( list.size(), offset + limit ) );
                    return new SelectOptions( subList, list.size() );
                }
            }
        };
    }

}
