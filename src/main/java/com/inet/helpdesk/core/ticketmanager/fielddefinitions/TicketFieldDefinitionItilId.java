/*
 * Maps the ticket's ITIL type field and builds its select editor. When getEditDefinition is
 * called, it captures the thread locale's localization and whether the current user holds ITIL
 * management permission. Both then decide the display type, which entries are listed and the group
 * label of each option. Options come from the ITIL manager, sorted with non-master types before
 * master types and alphabetically within each kind, then filtered by search term and permissions
 * and returned in pages. Current and submitted values travel as JSON of a select option whose
 * value is the ITIL ID as text.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.ItilSelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOptions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Mapping for the itil field
 */
public class TicketFieldDefinitionItilId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{
    /**
     * Configured default ITIL ID, used to pre-fill the editor when no ticket exists yet.
     */
    private static ConfigValue<Integer> ITIL = new ConfigValue<>( HDConfigKeys.DEFAULT_TICKET_ITIL_ID );

    /**
     * Default constructor
     */
    public TicketFieldDefinitionItilId()
    {
        super( Tickets.FIELD_ITIL_ID, ItilManager.getInstance() );
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        // Localization and the management permission are resolved once here, for the calling
        // thread, and reused by every later call on the returned definition.
        ServerPluginManager spm = ServerPluginManager.getInstance();
        LocalizationBundle localizationBundle = (LocalizationBundle)spm.getSingleInstance( LocalizationBundle.class );
        Localization localization = localizationBundle.getInstance( ClientLocale.getThreadLocale(), (TranslationTextConnector)spm.getSingleInstance( TranslationTextConnector.class ) );
        boolean isManagment = SystemPermissionChecker.checkAccess( HdPermissions.ITIL_MANAGEMENT );

        return new SelectEditDefinition()
        {

            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                // Only supporters may edit the ITIL type; others are refused before any ticket is
                // looked at.
                if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
                {
                    return false;
                }

                // A null ticket list skips the per-ticket check; otherwise every ticket must pass
                // the action fetched by ID -15, and one non-null result from checkAction disables
                // the editor.
                if( tickets != null )
                {
                    // check permission for every ticket
                    final ActionVO action = ActionManager.getInstance().get( -15 );
                    for( TicketVO ticket : tickets )
                    {
                        if( TicketManager.getTicketActionChecker().checkAction( action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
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
                // An empty submission is ignored, leaving the ticket's ITIL ID unchanged.
                if( !StringFunctions.isEmpty( value ) )
                {
                    SelectOption selectOption = null;

                    // The submitted text is parsed as JSON into an ItilSelectOption, and only its
                    // value, the ITIL ID as decimal text, is used.
                    selectOption = new Json().fromJson( value, ItilSelectOption.class );

                    String valueString = selectOption.getValue();
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        // For example, an option with value "7" stores 7 under the ITIL ID field.
                        Integer itilId = Integer.valueOf( selectOption.getValue() );
                        if( itilId != null )
                        {
                            ticketData.put( Tickets.FIELD_ITIL_ID, itilId );
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                // Starts from the configured default and replaces it with the ticket's own ITIL ID
                // whenever a ticket is given, even if that ID is null.
                Integer itilId = ITIL.get();
                if( ticket != null )
                {
                    itilId = ticket.getItilID();
                }

                // This empty option is sent when there is no ID or the manager knows no ITIL entry
                // for it.
                SelectOption option = new SelectOption( null, "" );
                if( itilId != null )
                {
                    ItilVO itilVO = ItilManager.getInstance().get( itilId );
                    if( itilVO != null )
                    {
                        option = new SelectOption( String.valueOf( itilId ), itilVO.getDisplayValue(), String.valueOf( itilVO.getId() ) );
                    }
                }

                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionItilId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionItilId.this.getDisplayName();
            }

            @Override
            public String getDisplayType()
            {
                // Management users get the ITIL-specific select type; everyone else gets the plain
                // select.
                return isManagment ? "itilselect" : SELECT;
            }

            @Override
            public SelectOptions getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize, int currentSize )
            {
                ArrayList<SelectOption> list = new ArrayList<>();
                Comparator<ItilVO> comparator = new Comparator<ItilVO>()
                {
                    @Override
                    public int compare( ItilVO o1, ItilVO o2 )
                    {
                        // Non-master entries sort before master entries, and entries of the same
                        // kind compare by display value ignoring case.
                        if( o1.isMasterType() && !o2.isMasterType() )
                        {
                            return 1;
                        }
                        if( !o1.isMasterType() && o2.isMasterType() )
                        {
                            return -1;
                        }
                        else
                        {
                            return o1.getDisplayValue().compareToIgnoreCase( o2.getDisplayValue() );
                        }
                    }
                };

                // A null search term becomes empty, which every display value contains, so all
                // entries match.
                searchTerm = searchTerm != null ? searchTerm : "";
                ItilManager manager = ItilManager.getInstance();
                List<ItilVO> itils = manager.getAll( true );
                // Sorting happens before filtering and paging, so each page follows the same order
                // across calls.
                itils.sort( comparator );
                for( ItilVO itilVO : itils )
                {
                    String itilDisplayValue = itilVO.getDisplayValue();
                    if( itilDisplayValue == null )
                    {
                        itilDisplayValue = "";
                    }
                    // Matching is a case-insensitive substring test; a null display value counts
                    // as empty and matches only an empty search term.
                    if( itilDisplayValue.toLowerCase().contains( searchTerm.toLowerCase() ) )
                    {
                        // Master types are listed only for management users, and entries with
                        // protected content above zero only for users holding the protected-ITIL
                        // permission.
                        if( ( isManagment || !itilVO.isMasterType() )
                                && ( itilVO.getProtectedContent() <= 0 || SystemPermissionChecker.checkAccess( HdPermissions.ITIL_PROTECTED ) ) )
                        {
                            list.add( createOtion( itilVO ));
                        }
                    }
                }

                // currentSize is the number of options already delivered. For example, with 25
                // matches, currentSize 20 and chunkSize 10, the page is entries 20 to 24 with
                // total 25. With currentSize 30 the result is empty with total 0, and with
                // currentSize 25 it is empty but the total stays 25.
                if( list.size() < currentSize )
                {
                    return new SelectOptions( new ArrayList<>(), 0 );
                }
                else
                {
                    List<SelectOption> subList = list.subList( currentSize, Math.min( list.size(), currentSize + chunkSize ) );
                    return new SelectOptions( subList, list.size() );
                }
            }

            // Builds an option whose value and third argument are both the ITIL ID, carrying the
            // entry's info and a translated group label that separates master from non-master
            // types.
            private SelectOption createOtion( ItilVO itilVO)
            {
                String parent = null;
                if( itilVO.isMasterType() )
                {
                    parent = localization.getTranslation( "helpdesk", "_itilmaster" );
                }
                else
                {
                    parent = localization.getTranslation( "helpdesk", "_itilslave" );
                }
                return new ItilSelectOption( String.valueOf( itilVO.getId() ), itilVO.getDisplayValue(), String.valueOf( itilVO.getId() ), itilVO.getInfo(), parent );
            }
        };
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Same size thresholds as other column icons: 16 gives the base image, 20 gives @2x and 64
        // gives @3x.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/itil_16.png" );
        }
        else if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/itil_16@2x.png" );
        }
        else
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/itil_16@3x.png" );
        }
    }
}
