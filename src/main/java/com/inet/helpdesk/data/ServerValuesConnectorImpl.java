/*
 * Supplies value lists, form field descriptions, tree structures and text helpers to callers of
 * ServerValuesConnector. Value lists come either from the open order controller's fetcher, whose
 * rows are folded into Entry or Resource trees, or from ValueProvider instances that init()
 * registers under numeric ids in the providers, idToKey and keyToId maps. Those maps are empty
 * until init() runs, so provider-backed fields only resolve after it. getFormFields combines field
 * settings, default values, provider data and plugin customizers into an ordered FormField list.
 * Other methods choose node icons, check resource write access, fill placeholder tags in text and
 * expose configuration values, several of which are copied to a database table whenever they
 * change.
 */
package com.inet.helpdesk.data;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.error.BaseErrorCode;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.data.valueprovider.KeyValueQueryValueProvider;
import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.FormFieldsProvider;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketFieldRemover;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.devicetype.DeviceTypeManager;
import com.inet.helpdesk.core.ticketmanager.fields.devicetype.DeviceTypeVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.data.valueprovider.CombinedValueProvider;
import com.inet.helpdesk.data.valueprovider.OrderFieldValuesProvider;
import com.inet.helpdesk.data.valueprovider.QueryValueProvider;
import com.inet.helpdesk.data.valueprovider.StaticValueProvider;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.controller.DispatcherFetcher;
import srv.controller.Fetcher;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.UserCacheReplacement;

/**
 * The only instance state is the provider registry that init() builds; the configuration values
 * and the end-user column list are static and shared by every instance.
 */
public class ServerValuesConnectorImpl implements ServerValuesConnector
{

    private static final String SQL_GET_AUTOTEXT = "SELECT * FROM tblTextbausteine LEFT OUTER JOIN tblTextGruppe ON tblTextbausteine.GruID=tblTextGruppe.GruID WHERE UsrID=-1 OR UsrID=?";

    /**
     * Value providers by registered id, starting at 100 as assigned in init(). When several
     * providers share one field key, the entry under the first id is a CombinedValueProvider that
     * wraps all of them.
     */
    private TypespecificIntMap<ValueProvider> providers = new TypespecificIntMap<ValueProvider>();

    /**
     * Reverse of keyToId. getNodeImageName uses it to find the field key for a type id outside its
     * fixed cases. It holds only the first id registered for each key, because later duplicates
     * are merged into that id.
     */
    private TypespecificIntMap<String> idToKey = new TypespecificIntMap<String>();

    /**
     * Maps a field key (a Field enum name for built-in fields) to its provider id. getIDForField,
     * getDisplayTypeForField, getValueDisplayName and getFormFields look here before falling back
     * to fixed ids or fixed rules.
     */
    private Map<String, Integer> keyToId = new HashMap<String, Integer>();

    /**
     * Plugin-supplied image name sources, filled in init(). getNodeImageName asks them in list
     * order and takes the first non-null image name.
     */
    private List<AdditionalFieldSetting> additionalFieldSettings = new ArrayList<AdditionalFieldSetting>();

    /**
     * A placeholder is this start tag, then TYPE.fieldkey, then TEXTBAUSTEIN_END_TAG, for example
     * <placeholder name="ORDERREFERENZ.x"/>. fillPlaceholders splits the text between the tags at
     * the dot.
     */
    public static final String TEXTBAUSTEIN_START_TAG = "<placeholder name=\"";

    /**
     * Placeholder type whose field key is matched against TICKETDATA_ and USERDATA_ fields; user
     * fields are then read from the ticket owner.
     */
    public static final String TEXTBAUSTEIN_ORDERREF = "ORDERREFERENZ";

    /**
     * Placeholder type whose field key is matched only against USERDATA_ fields, which are read
     * from the supporter account passed to fillPlaceholders.
     */
    public static final String TEXTBAUSTEIN_SUPPORTERREF = "SELFREFERENZ";

    public static final String TEXTBAUSTEIN_END_TAG = "\"/>";

    /**
     * End-user column candidates. getDisplayableTicketFields reads them by index, so an entry's
     * position is the number used in the column configuration string. Inserting or reordering
     * entries shifts the meaning of every configured number.
     */
    private static final ArrayList<Field> TICKET_COLUMNS_ENDUSER = new ArrayList<Field>();

    /**
     * Each overriding config value first lets the base class parse and store the string, then
     * writes the parsed value to its column through TableOptionsIntermediateWriter. This keeps the
     * table in step with the configuration.
     */
    private static final ConfigValue<Integer> DEFAULT_TICKET_FONT_SIZE_VALUE = new ConfigValue<Integer>(
            HDConfigKeys.DEFAULT_TICKET_FONT_SIZE )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // The base call must come first, because get() on the next line reads the value that
            // this call has just stored.
            super.setValue( strValue );
            //update the database table immediately
            TableOptionsIntermediateWriter.of( TableOptionsIntermediateWriter.Option.FONT_SIZE ).updateField( get() );
        }
    };

    private static final ConfigValue<String> DEFAULT_TICKET_FONT_NAME_VALUE = new ConfigValue<String>(
            HDConfigKeys.DEFAULT_TICKET_FONT_NAME )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            //update the database table immediately
            TableOptionsIntermediateWriter.of( TableOptionsIntermediateWriter.Option.FONT_NAME ).updateField( get() );
        }
    };

    /**
     * Stored to the table as an integer, the boolean plus 2: true is written as 3 and false as 2.
     * isHtmlContent returns the same stored boolean.
     */
    private static final ConfigValue<Boolean> DEFAULT_TICKET_PLAINTEXT_REASTEP = new ConfigValue<Boolean>(
            HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            //update the database table immediately
            int value = ( get() ? 1 : 0 ) + 2;
            TableOptionsIntermediateWriter.of( TableOptionsIntermediateWriter.Option.USE_PLAINTEXT ).updateField( value );
        }
    };

    private static final ConfigValue<String> DEFAULT_COMPANY_ADDRESS = new ConfigValue<String>(
            HDConfigKeys.DEFAULT_COMPANY_ADDRESS )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            //update the database table immediately
            TableOptionsIntermediateWriter.of( TableOptionsIntermediateWriter.Option.COMPANY_ADDRESS ).updateField( get() );
        }
    };

    /**
     * Writes through to the REACTIVATION_DAYS table option in the same way as the other overriding
     * values.
     */
    private static final ConfigValue<Integer> DEFAULT_EMAIL_SEND_CLOSE_TIME =
            new ConfigValue<Integer>( HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME )
            {
                @Override
                protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                {
                    super.setValue( strValue );
                    //update the database table immediately
                    TableOptionsIntermediateWriter.of( TableOptionsIntermediateWriter.Option.REACTIVATION_DAYS ).updateField( get() );
                }
            };

    /**
     * Has no write-through override, so a change only affects the in-memory value that
     * getDefaultReactivationTimeInDays returns.
     */
    private static final ConfigValue<Integer> DEFAULT_TICKET_REACTIVATION_TIME =
            new ConfigValue<Integer>( HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME );

    /**
     * Fills the end-user column table once per class load. With the default column string
     * "0,1,3,2,4,5", indexes 0 to 5 select ticket id, attachments flag, status, subject, resource
     * and inquiry date in that order.
     */
    static
    {
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TICKETID );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_HASATTACHMENTS );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_SUBJECT );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_STATUSID );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_RESOURCEID );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_INQUIRYDATE );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_CATEGORYID );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_PRIORITYID );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_CLASSIFICATIONID );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_ITILID );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_DEADLINE );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TERMINVEREINBARUNG );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_SPECIALFIELD );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_LASTTEXTEDITOR );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_LASTMODIFIED );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TICKETFIELD1 );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TICKETFIELD2 );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TICKETFIELD3 );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TICKETFIELD4 );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TICKETFIELD6 );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_TICKETFIELD7 );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_SUMTIMES );
        TICKET_COLUMNS_ENDUSER.add( Field.TICKETDATA_DUETIME );
    }

    /**
     * {@inheritDoc}
     * @throws ServerDataException
     */
    @Override
    public ArrayList<Entry> getData( ContextType context, String username, int primaryType,
                                     boolean includeDeletedEntries )
            throws ServerDataException
    {
        // Resolves the name through the user cache. An unknown name is reported as a
        // ServerDataException that wraps an IllegalArgumentException, never as an empty list.
        final UserAccount userByName = UserCacheReplacement.getInstance().getUserByName( username );
        if( userByName == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "The user " + username + " does not exist." ) );
        }
        return getData( context, userByName, primaryType, includeDeletedEntries );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Entry> getData( ContextType context, @Nonnull UserAccount currentUserAccount, int primaryType,
                                     boolean includeDeletedEntries ) throws ServerDataException
    {
        // The @Nonnull annotation is not enforced at runtime, so a null account is rejected here
        // explicitly before any lookup uses it.
        if( currentUserAccount == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "No current user." ) );
        }

        // Type ids that the open order controller maps to an order field are built from its
        // fetcher. Any other id must belong to a provider registered by init(); an unknown id
        // throws an unchecked IllegalArgumentException, not ServerDataException.
        Auftrag.Field primaryField = OpenOrderController.getFieldForId( primaryType );
        if( primaryField == null )
        {
            ValueProvider provider = providers.get( primaryType );
            if( provider == null )
            {
                throw new IllegalArgumentException( "No value provider registered for type " + primaryType );
            }
            // The provider result is returned as is, so context and includeDeletedEntries have no
            // effect for provider-backed types.
            return provider.getData( currentUserAccount, true );
        }

        Fetcher fetcher = ServerUtilities.getOpenOrderController().getAvailableAttributes( primaryField );
        Entry currentNode = null;
        // Synthetic root with type and id -1; only its children are returned, never the root
        // itself.
        Entry root = new Entry( -1, -1, "" );
        Fetcher.Row row;
        while( ( row = fetcher.getNextRow() ) != null )
        {
            FieldVO pa = row.getPrimaryAttribute();

            // A row is skipped if it is deleted and deleted entries were not requested, or if it
            // is an ITIL master type and the user lacks the ITIL definition permission.
            if( ( !includeDeletedEntries && ( pa instanceof Deletable ) && ( (Deletable)pa ).isDeleted() ) ||
                ( primaryField == Auftrag.Field.ITIL && ( (ItilVO)pa ).isMasterType()
                  && !SystemPermissionChecker.hasAnyPermission( currentUserAccount,
                                                                HdPermissions.ITIL_DEFINITION ) ) )
            {
                continue;
            }

            // For the category field a hidden category stays only when the context is not enduser
            // and the user is a supporter; all other combinations drop it.
            if( primaryField == Auftrag.Field.KATEGORIE )
            {
                //hidden categories are only shown to supporters outside of the end user context
                if( ((CategoryVO)pa).isHidden() )
                {
                    // The supporter check runs only for hidden categories, so visible categories
                    // cost no lookup.
                    boolean isSupporter = ServerUtilities.getOpenOrderController().isSupporter( currentUserAccount );
                    if ( context == ContextType.enduser || !isSupporter)
                    {
                        continue;
                    }
                }
            }

            // Consecutive rows with the same primary id collapse into one node. For non-numeric
            // fields the lowercased display value must also match the node's string key, which
            // addRowToEntry sets to that lowercased value. For example, ids 5,5,7 produce two
            // nodes, while "Foo" then "foo" with the same id produce one.
            if( currentNode == null || currentNode.getId() != pa.getId()
                || ( !primaryField.isNumeric() && !pa.getDisplayValue().toLowerCase().equals( currentNode.getStringKey() ) ) )
            {
                // The numeric user id is needed by addRowToEntry to compute resource writability
                // for each new node.
                int usrID = HDUsersAndGroups.getUserID( currentUserAccount );
                // primary row(s)
                currentNode = addRowToEntry( row, primaryField, true, true, root, currentUserAccount, usrID,
                                             primaryType );
            }
        }
        // Runs after every row is attached, so the whole tree is complete when it is finalized.
        root.updateTreeData( null, currentUserAccount.getDisplayName() );

        // For resource trees, resources the user is not a member of stay in the list but are
        // marked unreadable, which changes the icon that getNodeImageName picks.
        if( primaryField == Auftrag.Field.RESOURCE )
        {
            int usrID = HDUsersAndGroups.getUserID( currentUserAccount );
            // toSet returns null for a null array, and updateResources then leaves every node
            // unchanged.
            Set<Integer> memberResources = toSet( ServerUtilities.getOpenOrderController().getResources( usrID, false ) );
            updateResources( root, memberResources );
        }

        ArrayList<Entry> children = root.getChildren();
        return children;
    }

    @Override
    public ArrayList<FormField> getFormFields( ActionType action, ContextType context, int targetUserId,
                                               UserAccount supporterAccount, List<DataField> currentValues )
            throws ServerDataException
    {
        // Resolves the numeric id to an account. If no account is found, the null reaches the
        // other overload, which throws a ServerDataException for the missing target user.
        return getFormFields( action, context, HDUsersAndGroups.getUserAccount( targetUserId ), supporterAccount,
                              currentValues );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<FormField> getFormFields( ActionType action, ContextType context, UserAccount targetUser,
                                               UserAccount supporterAccount, List<DataField> currentValues )
            throws ServerDataException
    {
        // The action decides which fields the form can show in this context; a null or empty list
        // yields a null result instead of an empty form.
        List<Field> availableFields = action.getFields( context );

        if( availableFields == null || availableFields.size() == 0 )
        {
            return null;
        }

        // Field settings are fetched before the target user is checked, so they are also available
        // to getOptionForField, getDisplayTypeForField and getDefaultValue below.
        ServerDataConnector serverDataConnector =
                (ServerDataConnector) ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
        Map<Integer, FieldSetting> fieldSettings = serverDataConnector.getFieldSettings();
        if( targetUser == null )
        {
            throw new ServerDataException( new Exception( "Target user does not exists!" ) );
        }

        // Ids of the actions the current user may perform. 4 is checked for ticket creation and
        // -22 for ticket editing.
        Set<Integer> actionsForCurrentUser = TicketManager.getTicketActionChecker().getEffectiveAllowedActionsForCurrentUser();

        switch( action )
        {
            case createInquiry: //new ticket
                // The creation permission is only enforced when current values are supplied, so a
                // request for an empty creation form is not checked here.
                if( currentValues != null )
                {
                    //check if the action for creating a new ticket is allowed
                    if( !actionsForCurrentUser.contains( 4 ) )
                    {
                        throw new ServerDataException(
                            new AccessDeniedException( Tickets.MSG.getMsg( "actionchecker.createTicketNotAllowed" ),
                                                       BaseErrorCode.AccessDeniedOrFileNotExists ) );
                    }
                }
                break;
            case editInquiry: //edit ticket
                // Editing is always checked. The denial message shows the localized name of action
                // -22 taken from the ActionManager.
                if( !actionsForCurrentUser.contains( -22 ) )
                {
                    ActionVO actionVO = ActionManager.getInstance().get( -22 );
                    throw new ServerDataException(
                        new AccessDeniedException(
                            Tickets.MSG.getMsg( "actionchecker.userHasNoPermissionForAction",
                                                                                      actionVO.getDisplayValue() ),
                                                                                        BaseErrorCode.AccessDeniedOrFileNotExists ) );
                }
                break;
            default:
                break;
        }

        // Passed-in values keyed by DataField key, which for built-in fields is compared with
        // field.name() below.
        Map<String, Object> currentValueMap = new HashMap<String, Object>();
        // put available values to map
        if( currentValues != null )
        {
            for( DataField df : currentValues )
            {
                Object obj = null;
                Field field = df.getField();
                if( field != null )
                {
                    obj = df.getValue( field.getClassType() );
                    // A resource id of 0 is dropped, so the resource field falls back to its
                    // default value instead of showing 0.
                    if( field == Field.TICKETDATA_RESOURCEID && Integer.valueOf( 0 ).equals( obj ) )
                    {
                        continue;
                    }
                }
                else
                {
                    // Values without a Field are read as String and keyed only by their raw key.
                    obj = df.getValue( String.class );
                }

                currentValueMap.put( df.getKey(), obj );
            }
        }

        ArrayList<FormField> formFields = new ArrayList<FormField>( availableFields.size() );
        for( Field field : availableFields )
        {
            // Option bits drive the rest of the loop: 0x20 excludes the field, bits 1 and 8
            // together request a not-allowed value, and 0x40 selects HTML text for the preview
            // default.
            int options = getOptionForField( field, fieldSettings, action, context, supporterAccount );
            // skip fields flagged as excluded
            if( ( options & 0x20 ) == 0x20 )
            {
                continue;
            }

            // Computed before the value so the client knows how to render the field even when it
            // has no value.
            int displayType = getDisplayTypeForField( field, supporterAccount, fieldSettings, action, context );
            // Provider id when one is registered for the field name, otherwise the fixed id from
            // getIDForField, or -1.
            int typeID = getIDForField( field.name() );

            // default values
            Entry defaultValue = null;
            // getDefaultValue handles the built-in fields; a registered provider's default is used
            // only when that returns null.
            defaultValue = getDefaultValue( field, options, targetUser, supporterAccount, context, action,
                                            fieldSettings );
            if( defaultValue == null )
            {
                Integer providerId = keyToId.get( field.name() );
                if( providerId != null )
                {
                    ServerValuesConnector.ValueProvider provider = providers.get( providerId );
                    // The provider builds its default for the supporter account, not for the
                    // target user.
                    defaultValue = provider.getDefaultValue( supporterAccount );
                }
            }

            // current field value (either passed in or the default value) and its display name
            Object currentObj = currentValueMap.get( field.name() );
            // Passed-in values get their display name from getValueDisplayName; defaults take the
            // display name stored in their Entry.
            String displayName = null;
            // set default value if current is empty
            if( currentObj == null )
            {
                if( defaultValue != null )
                {
                    // A default entry that has a string key contributes that key as the value;
                    // otherwise it contributes its numeric id.
                    currentObj = defaultValue.getStringKey() != null ? defaultValue.getStringKey() : defaultValue.getId();
                    displayName = defaultValue.getDisplayName();
                }
            }
            else
            {
                // get display name for passed values
                displayName = getValueDisplayName( field, currentObj, supporterAccount );
            }
            // The value, from input or from the default, is sent as its string representation; a
            // null stays null when neither exists.
            String currentValue = Field.getStringRepresentation( currentObj );

            // not allowed value
            String notAllowedValue = null;

            // for a mandatory combo the configured default entry is not allowed, the user must select a value
            if( ( options & 9 ) == 9 )
            {
                // For example, options 0x0B (bits 1, 2 and 8) pass because 0x0B & 9 is 9, while
                // options 1 fail. Only priority and ITIL fields yield a not-allowed entry.
                Entry notAllowedres = getNotAllowedValue( field, supporterAccount, context );
                if( notAllowedres != null )
                {
                    notAllowedValue = notAllowedres.getStringKey() != null
                                                                            ? notAllowedres.getStringKey()
                                                                            : String.valueOf( notAllowedres.getId() );
                }
            }
            // get the image (either for current or default value)
            String imageURL = null;
            if( currentObj != null )
            {
                // getImageUrl casts the value to Integer for priority, ITIL and classification
                // fields, so those current values must be Integers. Other fields get no image
                // here.
                imageURL = getImageUrl( field, currentObj );
            }
            else if( defaultValue != null )
            {
                // Without a current value, the default entry's image is chosen by its type id.
                imageURL = getNodeImageName( defaultValue );
            }
            // if current value and display value are identical, the display name is not needed
            if( displayName != null && currentValue != null && currentValue.equals( displayName ) )
            {
                // For example, a value "abc" with display name "abc" sends only the value, because
                // the client would show the same text twice.
                displayName = null;
            }
            formFields.add( new FormField( field.name(), currentValue, displayName, notAllowedValue, imageURL, options,
                                           displayType, typeID ) );
        }

        // finally customize for plugin
        List<FormFieldsProvider> formFieldsProviders =
                ServerPluginManager.getInstance().get( FormFieldsProvider.class );
        // Plugin customizers receive the list before sorting, so the entries they leave in it are
        // ordered by sortFormFields afterwards.
        for( FormFieldsProvider provider : formFieldsProviders )
        {
            provider.customizeFormFields( formFields, action, context, targetUser, supporterAccount, currentValues );
        }

        // sort the fields to be shown
        sortFormFields( formFields, availableFields );
        return formFields;
    }

    /**
     * Orders the fields so that ordinary fields come first, then the subject, then the preview.
     * Among ordinary fields, those with option bit 1 come first, then built-in fields in
     * availableFields order, then plugin fields in their previous order. Collections.sort is
     * stable, so ties keep their previous order.
     */
    private void sortFormFields( final ArrayList<FormField> formFiels, final List<Field> availableFields )
    {
        if( formFiels != null )
        {
            // Snapshot taken before sorting. It keeps the pre-sort positions that plugin fields
            // fall back on, since indexes in the list being sorted change while it is sorted.
            final ArrayList<FormField> originalList = new ArrayList<FormField>( formFiels );
            Collections.sort( formFiels, new Comparator<FormField>()
            {
                @Override
                public int compare( FormField o1, FormField o2 )
                {
                    // Null entries sort before all others.
                    if( o1 == null )
                    {
                        return o2 == null ? 0 : -1;
                    }
                    if( o2 == null )
                    {
                        return 1;
                    }
                    String key1 = o1.getField();
                    Field f1 = null;
                    // Keys that are not Field enum names, such as fields added by plugins, leave
                    // f1 or f2 null instead of failing.
                    try
                    {
                        f1 = Field.valueOf( key1 );
                    }
                    catch( IllegalArgumentException e )
                    {
                        //nothing to do
                    }
                    int options1 = o1.getOptions();
                    String key2 = o2.getField();
                    Field f2 = null;
                    try
                    {
                        f2 = Field.valueOf( key2 );
                    }
                    catch( IllegalArgumentException e )
                    {
                        //nothing to do
                    }
                    int options2 = o2.getOptions();
                    // The preview checks come before the subject checks, so a preview always sorts
                    // after the subject and after everything else.
                    if( Field.TICKETDATA_PREVIEW == f1 )
                    {
                        return 1; //plain text below
                    }
                    if( Field.TICKETDATA_PREVIEW == f2 )
                    {
                        return -1; //plain text below
                    }
                    if( Field.TICKETDATA_SUBJECT == f1 )
                    {
                        return 1; //show form first
                    }
                    if( Field.TICKETDATA_SUBJECT == f2 )
                    {
                        return -1; //show subject always above text in all cases
                    }
                    // Fields with option bit 1 set sort ahead of fields without it.
                    boolean firstLevel1 = ( options1 & 1 ) == 1;
                    boolean firstLevel2 = ( options2 & 1 ) == 1;
                    if( firstLevel1 != firstLevel2 )
                    {
                        return firstLevel1 ? -1 : 1;
                    }

                    // Built-in fields come before fields that have no Field enum value.
                    if( f1 != null && f2 == null )
                    {
                        return -1;
                    }

                    if( f1 == null && f2 != null )
                    {
                        return 1;
                    }


                    // indexOf finds the first equal element of the snapshot, so two plugin fields
                    // keep their relative order from before sorting.
                    if( f1 == null && f2 == null )
                    {
                        //custom plugin fields -> order as they are in the list
                        int origPosition1 = originalList.indexOf( o1 );
                        int origPosition2 = originalList.indexOf( o2 );
                        return origPosition1 - origPosition2;
                    }

                    // A built-in field that is not in availableFields has index -1 and therefore
                    // sorts ahead of the listed built-in fields.
                    int availPosition1 = availableFields.indexOf( f1 );
                    int availPosition2 = availableFields.indexOf( f2 );
                    return availPosition1 - availPosition2;
                }
            } );
        }
    }

    /**
     * Looks up the image of the priority, ITIL type or classification with the given id; other
     * fields and unknown ids yield null.
     */
    private String getImageUrl( Field field, Object value )
    {
        if( field == Field.TICKETDATA_PRIORITYID )
        {
            int id = ( (Integer)value ).intValue();
            PriorityVO priority = PriorityManager.getInstance().get( id );
            if( priority != null )
            {
                return priority.getImageName();
            }
        }
        else if( field == Field.TICKETDATA_ITILID )
        {
            int id = ( (Integer)value ).intValue();
            ItilVO itil = ItilManager.getInstance().get( id );
            if( itil != null )
            {
                return itil.getImageName();
            }
        }
        else if( field == Field.TICKETDATA_CLASSIFICATIONID )
        {
            int id = ( (Integer)value ).intValue();
            ClassificationVO classification = ClassificationManager.getInstance().get( id );
            if( classification != null )
            {
                return classification.getImageName();
            }
        }

        return null;
    }

    /**
     * Turns a stored value into user-visible text. It tries special fields first, then provider
     * lists, then a choice by the field's class type. A null result means no display name was
     * found.
     */
    private String getValueDisplayName( Field field, Object value, UserAccount supporterAccount )
    {
        if( field == Field.TICKETDATA_TICKETID )
        {
            return String.valueOf( value );
        }

        // Language values are matched against the string keys of the language provider's list. If
        // no entry matches, or the provider fails, control continues to the class-type checks
        // below.
        if( field == Field.USERDATA_LANGUAGE )
        {
            Integer providerID = keyToId.get( field.name() );
            if( providerID != null )
            {
                ValueProvider valueProvider = providers.get( providerID );
                if( valueProvider != null )
                {
                    try
                    {
                        //find the provider for the user languages
                        if( value != null )
                        {
                            ArrayList<Entry> data = valueProvider.getData( supporterAccount, true );
                            if( data != null )
                            {
                                for( Entry e : data )
                                {
                                    if( value.equals( e.getStringKey() ) )
                                    {
                                        return e.getDisplayName();
                                    }
                                }
                            }
                        }
                    }
                    catch( ServerDataException e )
                    {
                        //we could not find the display name. return null
                    }
                }
            }
        }

        // format the money
        if( field == Field.USERDATA_LUMPSUM1 || field == Field.USERDATA_LUMPSUM2 || field == Field.USERDATA_LUMPSUM3 )
        {
            // Lump sums are formatted as currency in the requesting thread's locale, so the text
            // can differ for each client.
            Locale locale = ClientLocale.getThreadLocale();
            return NumberFormat.getCurrencyInstance( locale ).format( value );
        }

        // The class-type checks cast without further tests, so the value must already have the
        // field's class type.
        if( field.getClassType() == User.class )
        {
            return ( (User)value ).getDisplayName();
        }
        else if( field.getClassType() == String.class )
        {
            return (String)value;
        }
        else if( field.getClassType() == Date.class )
        {
            // Dates are sent as epoch milliseconds in text form; for example the epoch start
            // becomes "0".
            return String.valueOf( ( (Date)value ).getTime() );
        }
        else if( field.getClassType() == String[].class )
        {
            // Array values are joined with "; ", for example {"a","b"} becomes "a; b".
            StringBuilder builder = new StringBuilder();
            String[] values = (String[])value;
            for( int i = 0; i < values.length; i++ )
            {
                builder.append( values[i] );
                if( i != values.length - 1 )
                {
                    builder.append( "; " );
                }
            }
            return builder.toString();
        }
        else
        {
            // Integer fields that map to an order field other than FREI get their name from the
            // open order controller.
            Auftrag.Field internalField = Auftrag.Field.findField( field.getKey() );
            if( field.getKey() != null && internalField != Auftrag.Field.FREI && field.getClassType() == Integer.class )
            {
                return ServerUtilities.getOpenOrderController().getAttributName( internalField, (Integer)value,
                                                                                 true );
            }
            // Otherwise the value is matched against the provider's entry ids. Its text is parsed
            // as a long, so 12 and 12L both match id 12. Unparseable text leaves the name
            // unresolved.
            if( field.getClassType() == Integer.class || field.getClassType() == Long.class )
            {
                Integer providerID = keyToId.get( field.name() );
                if( providerID != null )
                {
                    ValueProvider valueProvider = providers.get( providerID );
                    if( valueProvider != null )
                    {
                        try
                        {
                            // find the display name in the data of the provider
                            if( value != null )
                            {
                                ArrayList<Entry> data = valueProvider.getData( supporterAccount, true );
                                if( data != null )
                                {
                                    long id = Long.parseLong( value.toString() );
                                    for( Entry e : data )
                                    {
                                        if( e.getId() == id )
                                        {
                                            return e.getDisplayName();
                                        }
                                    }
                                }
                            }
                        }
                        catch( NumberFormatException e )
                        {
                            // we could not find the display name. return null
                        }
                        catch( ServerDataException e )
                        {
                            // we could not find the display name. return null
                        }
                    }
                }
            }

            // Reached whenever none of the lookups above produced a name, including when a
            // provider had no matching entry; the method then returns null.
            HDLogger.error( "Could not convert the field '" + field + "' to Auftrag.Field" );
        }
        return null;
    }

    /**
     * Returns the display type for the field. Fixed cases come first, then provider-based rules;
     * fields matching neither get 0, which the code treats as the disabled display.
     */
    private int getDisplayTypeForField( Field field, UserAccount account, Map<Integer, FieldSetting> fieldSettings,
                                        ActionType action, ContextType context ) throws ServerDataException
    {
        switch( field )
        {
            case TICKETDATA_PREVIEW:
                return 1;
            case TICKETDATA_OWNER:
            case TICKETDATA_RESOURCEID:
            case TICKETDATA_PRIORITYID:
            case TICKETDATA_ITILID:
            case TICKETDATA_CLASSIFICATIONID:
            case TICKETDATA_CATEGORY:
            case DEVICEDATA_LOCATION:
            case USERDATA_LOCATION:
            case USERDATA_GROUP:
                return 2;
            case TICKETDATA_DUETIME:
                return 3;
            case TICKETDATA_DEADLINE:
            case TICKETDATA_TERMINVEREINBARUNG:
                return 5;
            case USERDATA_USERNAME:
                // The user name is fixed only when end users edit their own data; in other cases
                // it continues to the provider rules.
                if( action == ActionType.editUser && context == ContextType.enduser )
                {
                    return 0; //to be disabled
                }
                break;
            case USERDATA_LUMPSUM1:
            case USERDATA_LUMPSUM2:
            case USERDATA_LUMPSUM3:
                return 6;
            default:
                break;
        }

        // Provider ids come only from registerProvider, which always stores a provider for the id,
        // so a non-null id has a provider.
        Integer providerId = keyToId.get( field.name() );
        ValueProvider provider = null;
        if( providerId != null )
        {
            provider = providers.get( providerId );
            // A provider that has no data for this account yields 0, the same as a field without a
            // provider.
            if( provider.hasData( account ) )
            {
                // Custom values take precedence over multiple values: a provider allowing both
                // yields 7.
                if( provider.allowCustomValues() )
                {
                    return 7;
                }
                if( provider.allowMultipleValues() )
                {
                    return 8;
                }

                // The special field becomes 7 when its setting value is above 0. getDefaultValue
                // reads the same setting to pick the user field that prefills it.
                if( field == Field.TICKETDATA_SPECIALFIELD )
                {
                    //Field TICKETDATA_SPECIALFIELD is also of type combo box
                    //we should enable the text field option of this field
                    FieldSetting setting = fieldSettings.get( field.getLanguageSetID() );
                    if( setting != null && setting.getSetting() > 0 )
                    {
                        return 7;
                    }
                }
                return 2;
            }
        }
        return 0;
    }

    /**
     * Builds the option bit mask for a field. Configured settings win when the field has a
     * language set entry in fieldSettings; otherwise fixed values apply for a few ticket fields
     * and for end users editing their own user data.
     */
    private int getOptionForField( Field field, Map<Integer, FieldSetting> fieldSettings, ActionType action,
                                   ContextType context, UserAccount account ) throws ServerDataException
    {
        // get the options from the settings first (for normal fields)
        int languageSetID = field.getLanguageSetID();
        // A language set id of -1, or no setting for the id, skips the configured path.
        if( languageSetID != -1 )
        {
            FieldSetting fieldSetting = fieldSettings.get( languageSetID );
            if( fieldSetting != null )
            {
                int options = 0;
                // Server option 64 adds bit 4 to user data fields in the enduser context, before
                // the configured bits are ORed in.
                if( field.name().startsWith( "USERDATA_" ) && context == ContextType.enduser )
                {
                    ServerOptions serverOptions = new ServerOptions();
                    if( serverOptions.isOptionSet( 64 ) )
                    {
                        options |= 4;
                    }
                }
                options |= fieldSetting.getOptionValue( action, context, account );
                // USERFIELD6 always carries bit 0x100, on the configured path and on the end-user
                // fallback path alike.
                if( field == Field.USERDATA_USERFIELD6 )
                {
                    options |= 0x100;
                }
                return options;
            }
        }

        // Fixed fallbacks: subject and resource get 1, preview gets 1 plus 0x40 when HTML content
        // is on, and owner and ticket id get 5, which is bits 1 and 4.
        if( field == Field.TICKETDATA_SUBJECT )
        {
            return 1;
        }
        else if( field == Field.TICKETDATA_PREVIEW )
        {
            int option = 1;
            if( isHtmlContent() )
            {
                option |= 0x40;
            }
            return option;
        }
        else if( field == Field.TICKETDATA_OWNER || field == Field.TICKETDATA_TICKETID )
        {
            return 5;
        }
        else if( field == Field.TICKETDATA_RESOURCEID )
        {
            return 1;
        }

        //end users editing their own user data
        if( action == ActionType.editUser && context == ContextType.enduser && field.name().startsWith( "USERDATA_" ) )
        {
            // Bit 4 is the one the following comments use for values that can not be changed. It
            // is set by server option 64, and always for the user name and the computer name.
            int userOption = 0;
            ServerOptions serverOptions = new ServerOptions();
            if( serverOptions.isOptionSet( 64 ) )
            {
                userOption |= 4;
            }
            if( field == Field.USERDATA_USERNAME )
            {
                //the user name can not be changed
                userOption |= 4;
            }
            if( field == Field.USERDATA_COMPUTERNAME )
            {
                //the computer name can not be changed
                userOption |= 4;
            }
            if( field == Field.USERDATA_USERFIELD6 )
            {
                userOption |= 0x100;
            }
            return userOption;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHtmlContent()
    {
        // HTML_CONTENT flag if reaStep is HTML
        return DEFAULT_TICKET_PLAINTEXT_REASTEP.get();
    }


    /**
     * {@inheritDoc}
     * @throws ServerDataException
     */
    @SuppressWarnings( "resource" )
    @Override
    public Entry getDefaultValue( Field field, int options, UserAccount targetUser, UserAccount supporterAccount,
                                  ContextType creationType, ActionType actionType,
                                  Map<Integer, FieldSetting> fieldSettings ) throws ServerDataException
    {

        //convert to old user
        User targetUserOldModel = UserModelConverter.convertUserAccount( targetUser );
        // default value for subject
        if( creationType == ContextType.enduser )
        {
            // In the enduser context, preview and subject are prefilled from auto texts and always
            // return here, so the later branches never handle these two fields for end users.
            if( Field.TICKETDATA_PREVIEW == field || Field.TICKETDATA_SUBJECT == field )
            {
                String defaultValue = "";
                AutoTextManager atm = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance(
                    AutoTextManager.class );

                // Only the editTicket action narrows the auto text lookup, to action id -29. Every
                // other action passes null.
                Integer actionId = null;
                switch( actionType )
                {
                    case editTicket:
                        actionId = -29;
                        break;
                    default:
                        actionId = null;
                        break;
                }

                //execute with the supporter user
                try( UserAccountScope userScope = UserAccountScope.create( supporterAccount.getID() ) )
                {
                    // The lookup runs inside a scope for the supporter account, so
                    // supporterAccount must not be null on this path.
                    List<AutoTextVO> autoTexts = atm.getAutoTexts( null, null, actionId );
                    // An auto text is applied only when exactly one matches; zero or several leave
                    // the empty default.
                    if( autoTexts.size() == 1 )
                    {
                        if( Field.TICKETDATA_PREVIEW == field )
                        {
                            defaultValue = autoTexts.get( 0 ).getContentText();
                            // Without option 0x40 the auto text HTML is converted to plain text,
                            // so the plain-text form gets readable content.
                            if( ( options & 0x40 ) != 0x40 )
                            {
                                defaultValue = HtmlConverter.html2text( defaultValue );
                            }
                        }
                        else if( Field.TICKETDATA_SUBJECT == field )
                        {
                            defaultValue = autoTexts.get( 0 ).getLabel();
                        }
                    }

                    return new Entry( -1, -1, defaultValue, defaultValue );
                }
            }
        }

        // Category default of id 0 with type 4, the id that getIDForField gives to categories.
        if( Field.TICKETDATA_CATEGORY == field )
        {
            return new Entry( 4, 0, "", "" ); //"" is actually null but will not create false positives
        }
        if( Field.TICKETDATA_CLASSIFICATIONID == field )
        {
            // Classification default is the classification with id 0, shown by its display value.
            ClassificationVO classification = ClassificationManager.getInstance().get( 0 );
            return new Entry( 3, 0, classification.getDisplayValue() );
        }

        if( Field.TICKETDATA_OWNER == field )
        {
            if( targetUser != null )
            {
                return new Entry( -1, HDUsersAndGroups.getUserID( targetUser ), null, targetUser.getDisplayName() );
            }

            throw new ServerDataException( new Exception( "Missing User. targetUser should not be null!" ) );
        }

        // The special field's setting value selects which target user field prefills it. 0 means
        // no default, 1 to 4 pick computer name, cost centre, department or user field 1, and
        // other values leave it empty.
        if( Field.TICKETDATA_SPECIALFIELD == field )
        {
            // this is one of the "Wunschfelder": the value depends on the server option
            // we only select a default value (the default selection in the combo box). the list is from getData()
            FieldSetting setting = fieldSettings.get( field.getLanguageSetID() );
            if( setting != null )
            {
                String defaultValue = null;
                switch( setting.getSetting() )
                {
                    case 0:
                        return null;
                    case 1:
                    {
                        if( targetUser != null )
                        {
                            defaultValue = targetUserOldModel.getValue( Field.USERDATA_COMPUTERNAME, String.class );
                        }
                        else
                        {
                            throw new ServerDataException(
                                    new Exception( "Missing User. targetUser should not be null!" ) );
                        }
                    }
                        break;
                    case 2:
                    {
                        if( targetUser != null )
                        {
                            defaultValue = targetUserOldModel.getValue( Field.USERDATA_COSTCENTRE, String.class );
                        }
                        else
                        {
                            throw new ServerDataException(
                                    new Exception( "Missing User. targetUser should not be null!" ) );
                        }
                    }
                        break;
                    case 3:
                    {
                        if( targetUser != null )
                        {
                            defaultValue = targetUserOldModel.getValue( Field.USERDATA_DEPARTMENT, String.class );
                        }
                        else
                        {
                            throw new ServerDataException(
                                    new Exception( "Missing User. targetUser should not be null!" ) );
                        }
                    }
                        break;
                    case 4:
                    {
                        if( targetUser != null )
                        {
                            defaultValue = targetUserOldModel.getValue( Field.USERDATA_USERFIELD1, String.class );
                        }
                        else
                        {
                            throw new ServerDataException(
                                    new Exception( "Missing User. targetUser should not be null!" ) );
                        }
                    }
                        break;
                    // can only be a text input
                    default:
                        break;
                }
                // A missing user value becomes "" so the form still receives an entry.
                if( defaultValue == null )
                {
                    defaultValue = "";
                } //"" will not create false positives, but update user sets null when empty
                // Reached only when a setting exists; without a setting the method continues and,
                // unless a later branch matches, returns null.
                return new Entry( -1, -1, defaultValue, defaultValue );
            }
        }

        // Priority and ITIL defaults both start from the single options row, which holds the
        // configured priority id, ITIL id and priority selection mode.
        if( Field.TICKETDATA_PRIORITYID == field || Field.TICKETDATA_ITILID == field )
        {
            ConnectionFactory connectionFactory =
                    (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            try
            {
                con = connectionFactory.getConnection();

                int prioSelection = -1;
                int prioId = -1;
                int itilId = -1;

                st = con.createStatement();
                rs = st.executeQuery( "SELECT PriID, ItiID, PrioSelection FROM tblOptionen" );
                rs.next();
                prioId = rs.getInt( 1 );
                itilId = rs.getInt( 2 );
                prioSelection = rs.getInt( 3 );

                // Both field branches return or throw inside the try, so the finally block always
                // closes the connection, statement and result set.
                if( Field.TICKETDATA_PRIORITYID == field )
                {
                    if( targetUser != null )
                    {
                        return getPriorityEntry( creationType, targetUser, supporterAccount, prioSelection, prioId );
                    }

                    throw new ServerDataException( new Exception( "Missing User. targetUser should not be null!" ) );
                }
                if( Field.TICKETDATA_ITILID == field )
                {
                    // The ITIL default depends only on the configured id, not on the target user.
                    return getItilInstanceForId( creationType, supporterAccount, itilId );
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
        }

        // The resource default comes from the target user's group: the group's ResID is used when
        // it is above 0 and names an existing resource.
        if( Field.TICKETDATA_RESOURCEID == field )
        {
            if( targetUser != null )
            {
                Integer groupObj = targetUserOldModel.getValue( Field.USERDATA_GROUP, Integer.class );
                // A user without a group gets no resource default at all (null), unlike a group
                // without a resource, which gets the id 0 entry below.
                if( groupObj == null )
                {
                    return null;
                }

                ConnectionFactory connectionFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(
                    ConnectionFactory.class );
                Connection con = null;
                PreparedStatement st = null;
                ResultSet rs = null;

                try
                {
                    con = connectionFactory.getConnection();

                    st = con.prepareStatement( "SELECT ResID FROM tblBenutzerGruppe WHERE BgrID = ?" );
                    st.setInt( 1, groupObj );

                    rs = st.executeQuery();

                    if( rs.next() )
                    {
                        int resID = rs.getInt( 1 );
                        if( resID > 0 )
                        {
                            UserGroupInfo resource = HDUsersAndGroups.getResource( resID );
                            if( resource != null )
                            {
                                return new Entry( 1, resID, resource.getDisplayName() );
                            }
                        }
                    }
                    // Returned both when the group row is missing and when its resource id is 0 or
                    // unknown, so the form shows an empty resource.
                    return new Entry( 1, 0, "", "" ); //"" will not create false positives
                }
                catch( SQLException e )
                {
                    throw new ServerDataException( e );
                }
                finally
                {
                    ServerDataConnectorImpl.closeAll( con, st, rs );
                }
            }
            else
            {
                throw new ServerDataException( new Exception( "Missing User. targetUser should not be null!" ) );
            }
        }

        // The group default is the group with BgrID 0; the user is not consulted.
        if( Field.USERDATA_GROUP == field )
        {
            ConnectionFactory connectionFactory =
                    (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            Connection con = null;
            PreparedStatement st = null;
            ResultSet rs = null;

            try
            {
                con = connectionFactory.getConnection();

                st = con.prepareStatement( "SELECT GroupName FROM tblBenutzerGruppe WHERE BgrID = 0" );
                rs = st.executeQuery();

                if( rs.next() )
                {
                    String displayName = rs.getString( 1 );
                    if( displayName != null )
                    {
                        return new Entry( 6, 0, displayName );
                    }
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
            // Reached when the group row is missing or its name is null.
            return new Entry( 6, 0, "" ); //"" will not create false positives
        }

        if( Field.USERDATA_LOCATION == field )
        {
            ConnectionFactory connectionFactory =
                    (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            Connection con = null;
            PreparedStatement st = null;
            ResultSet rs = null;

            try
            {
                con = connectionFactory.getConnection();

                // The options table's GebID selects the default location; the inner join yields no
                // row when that id has no building entry.
                st = con.prepareStatement(
                        "SELECT tblGebaeude.GebID, GebBezeichnung FROM tblGebaeude INNER JOIN tblOptionen on tblGebaeude.GebID = tblOptionen.GebID" );
                rs = st.executeQuery();

                if( rs.next() )
                {
                    int gebID = rs.getInt( 1 );
                    String displayName = rs.getString( 2 );
                    if( displayName != null )
                    {
                        return new Entry( 5, gebID, displayName );
                    }
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
            return new Entry( 5, 0, "" ); //"" will not create false positives
        }

        //custom datafield MAPPING_LUMPSUM1,MAPPING_LUMPSUM2,MAPPING_LUMPSUM3
        if( Field.USERDATA_LUMPSUM1 == field || Field.USERDATA_LUMPSUM2 == field || Field.USERDATA_LUMPSUM3 == field )
        {
            // Lump sum fields default to the numeric id 0 with text "0".
            return new Entry( -1, 0, "0" ); //"0" will not create false positives
        }
        return null;
    }


    /**
     * Returns the configured default priority or ITIL entry. getFormFields reports it as the value
     * a mandatory combo may not keep. Other fields yield null.
     */
    private Entry getNotAllowedValue( Field field, UserAccount supporterAccount, ContextType creationType ) throws ServerDataException
    {
        if( Field.TICKETDATA_PRIORITYID == field || Field.TICKETDATA_ITILID == field )
        {
            ConnectionFactory connectionFactory =
                    (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            try
            {
                con = connectionFactory.getConnection();

                int prioId = -1;
                int itilId = -1;

                st = con.createStatement();
                rs = st.executeQuery( "SELECT PriID, ItiID FROM tblOptionen" );
                rs.next();
                // Columns are read by name here, whereas getDefaultValue reads the same values by
                // position.
                prioId = rs.getInt( "PriID" );
                itilId = rs.getInt( "ItiId" );
                if( Field.TICKETDATA_PRIORITYID == field )
                {
                    // Type 2 is the id that getIDForField gives to priorities. Deleted entries are
                    // included so a deleted default can still be matched.
                    ArrayList<Entry> allPriorities = getData( creationType, supporterAccount, 2, true );
                    for( Entry res : allPriorities )
                    {
                        if( res.getId() == prioId )
                        {
                            return res;
                        }
                    }
                }
                if( Field.TICKETDATA_ITILID == field )
                {
                    return getItilInstanceForId( creationType, supporterAccount, itilId );
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( con, st, rs );
            }
        }
        return null;
    }

    /**
     * Returns the ITIL entry with the given id or null if there is none.
     */
    private Entry getItilInstanceForId( ContextType context, UserAccount supporterAccount, int itilId )
            throws ServerDataException
    {
        // Type 7 is the ITIL id used by getIDForField. The full list, deleted entries included, is
        // searched linearly for the id.
        ArrayList<Entry> allItil = getData( context, supporterAccount, 7, true );
        for( Entry itil : allItil )
        {
            if( itil.getId() == itilId )
            {
                return itil;
            }
        }
        return null;
    }

    /**
     * Returns the priority entry for a new ticket of the target user depending on the priority selection mode.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "parameter is internal" )
    private Entry getPriorityEntry( ContextType context, UserAccount targetUser, UserAccount supporterAccount, int prioSelection, int prioId )
            throws ServerDataException
    {
        // Picks the priority id: mode 0 uses the configured default, mode 1 the SlaGebPrio query
        // and any other mode the SlaBgrPrio query. The chosen id is then looked up in the priority
        // list.
        int retval = 0;

        if( prioSelection == 0 )
        {
            retval = prioId;
        }
        else
        {
            String command = null;
            if( prioSelection == 1 )
            {
                command = "SlaGebPrio";
            }
            else
            {
                command = "SlaBgrPrio";
            }

            Connection connection = null;
            PreparedStatement stm = null;
            ResultSet result = null;
            try
            {
                ConnectionFactory connectionFactory =
                        (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
                connection = connectionFactory.getConnection();
                // The SQL text is looked up by name from the connection factory and takes the
                // target user's id as a string parameter.
                stm = connection.prepareStatement( (String)connectionFactory.getCommand( command ) );
                stm.setString( 1, targetUser.getID().toString() );

                result = stm.executeQuery();

                if( result == null )
                {
                    return null;
                }

                if( result.next() )
                {
                    retval = result.getInt( "SLA_PriID" );
                }
                // No SLA row, or an SLA priority of 0, falls back to the configured default
                // priority id.
                if( retval == 0 )
                {
                    //get the default prority
                    retval = prioId;
                }
            }
            catch( SQLException sqle )
            {
                throw new ServerDataException( sqle );
            }
            finally
            {
                ServerDataConnectorImpl.closeAll( connection, stm, result );
            }
        }

        // Returns null when the resolved id is not in the priority list, for example a priority
        // that no longer exists.
        ArrayList<Entry> allPriorities =
                getData( context, supporterAccount, 2, true );
        for( Entry res : allPriorities )
        {
            if( res.getId() == retval )
            {
                return res;
            }
        }
        return null;
    }

    /**
     * Creates one Entry for a fetcher row and attaches it. Resources go under their parent
     * resource, categories under their parent category, and all other values go directly under
     * root. Returns the new entry, or null when a category's parent is not yet in the tree.
     */
    private Entry addRowToEntry( Fetcher.Row row, Auftrag.Field keyType, boolean primary, boolean voidCounts,
                                 Entry root, UserAccount account, int userID, int keyTypeInt )
    {
        FieldVO key = primary ? row.getPrimaryAttribute() : row.getSecondaryAttribute();

        // add the STATUS/PRIORITY
        Entry res = new Entry( keyTypeInt, key.getId(), key.getDisplayValue() );
        res.setImageName( getNodeImageName( res ) );
        res.setDeleted( key instanceof Deletable && ( (Deletable)key ).isDeleted() );
        // ITIL entries carry their master-type flag as a data field so that clients can tell
        // master types apart.
        if( keyType == Auftrag.Field.ITIL )
        {
            res.getDataFields()
               .add( new DataField( Field.RESOURCE_ITILMASTERTYPE, Boolean.valueOf( ( (ItilVO)key ).isMasterType() ) ) );
        }
        // The parent resource is looked up only among root's direct children. If it is missing, a
        // parent node with its own writability, deleted flag and icon is created, so siblings
        // arriving later join the same parent.
        if( keyType == Auftrag.Field.RESOURCE )
        {
            res.setWriteable( isResourceWritable( key.getId(), userID, 0 ) );
            // add the RESOURCE
            UserGroupInfo parentRes = null;
            if ( key instanceof ResourceVO)
            {
                parentRes = HDUsersAndGroups.getResource( ((ResourceVO)key).getParentID() );
            }
            if( parentRes != null )
            {
                int parentResID = parentRes.getValue( HDUsersAndGroups.RES_FIELD_ID );
                Entry pRes = root.getChildByID( parentResID );
                if( pRes != null )
                {
                    pRes.addChild( res );
                }
                else
                {
                    Entry presource = new Entry( Auftrag.Field.RESOURCE.ordinal(), parentResID,
                                                 parentRes.getDisplayName() );
                    presource.setWriteable( isResourceWritable( parentResID, userID, 0 ) );
                    presource.setDeleted( !parentRes.isActive() );
                    presource.addChild( res );
                    presource.setImageName( getNodeImageName( presource ) );
                    root.addChild( presource );
                }
            }
            else
            {
                root.addChild( res );
            }
        }
        else if( keyType == Auftrag.Field.KATEGORIE && key instanceof CategoryVO )
        {
            //build the Category Tree
            CategoryVO category = (CategoryVO)key;
            Integer parentID = category.getParentCategoryID();
            // Categories with a positive parent id are placed under the matching type 4 entry
            // found by findEntry; the others go under root.
            Entry parent = ( parentID != null && parentID.intValue() > 0 ) ? findEntry( root, parentID.intValue(), 4 ) : root;
            if( parent == null )
            {
                // The category is dropped when its parent is not in the tree yet. getData then
                // starts a new node for the next row, even if that row has the same id.
                return null;
            }
            //use the category string path for tooltips.
            res.setStringKey( category.getPath() );

            parent.addChild( res );
        }
        else
        {
            // The lowercased display value stored as string key is what getData compares to group
            // consecutive rows of non-numeric fields.
            if( !keyType.isNumeric() )
            {
                res.setStringKey( key.getDisplayValue().toLowerCase() );
            }
            root.addChild( res );
        }
        return res;
    }

    /**
     * Depth-first search for an entry with the given id. At each level the scan stops at the first
     * child whose type id differs, returning null, so every child on the path must have the
     * searched type.
     */
    private Entry findEntry( Entry root, int id, int typeID )
    {
        for( Entry child : root.getChildren() )
        {
            if( child.getTypeId() != typeID )
            {
                return null;
            }
            if( child.getId() == id )
            {
                return child;
            }

            Entry result = findEntry( child, id, typeID );
            if( result != null )
            {
                return result;
            }
        }
        return null;
    }

    /**
     * Works like addRowToEntry but builds Resource nodes carrying order and unread counts and the
     * row version, and it does not build category trees. With voidCounts the counts are 0, which
     * leaves the counting to secondary child nodes.
     */
    private Resource addRowToResource( Fetcher.Row row, Auftrag.Field keyType, boolean primary, boolean voidCounts,
                                       Resource root, int userID, int keyTypeInt )
    {
        FieldVO key = primary ? row.getPrimaryAttribute() : row.getSecondaryAttribute();

        // add the STATUS/PRIORITY
        Resource res = new Resource( keyTypeInt, key.getId(), key.getDisplayValue(), voidCounts ? 0 : row.getOrderCount(),
                                     voidCounts ? 0 : row.getUnreadCount() );
        res.setVersion( row.getVersion() );
        res.setImageName( getNodeImageName( res ) );
        res.setDeleted( key instanceof Deletable && ( (Deletable)key ).isDeleted() );
        if( keyType == Auftrag.Field.ITIL )
        {
            res.getDataFields()
               .add( new DataField( Field.RESOURCE_ITILMASTERTYPE, Boolean.valueOf( ( (ItilVO)key ).isMasterType() ) ) );
        }
        // Resource grouping here requires a ResourceVO; any other attribute for the resource field
        // is attached directly under root by the else branch.
        if( keyType == Auftrag.Field.RESOURCE && key instanceof ResourceVO )
        {
            ResourceVO currentRes = (ResourceVO)key;
            res.setWriteable( isResourceWritable( currentRes.getId(), userID, 0 ) );
            // add the RESOURCE
            UserGroupInfo parentRes = HDUsersAndGroups.getResource( currentRes.getParentID() );
            if( parentRes != null )
            {
                int parentResID = parentRes.getValue( HDUsersAndGroups.RES_FIELD_ID );
                Resource pRes = root.getChildByID( parentResID );
                if( pRes != null )
                {
                    pRes.addChild( res );
                }
                else
                {
                    // A parent resource created here has counts 0,0, since it stands for no
                    // fetcher row of its own.
                    Resource presource = new Resource( Auftrag.Field.RESOURCE.ordinal(), parentResID,
                                                       parentRes.getDisplayName(), 0, 0 );
                    presource.setWriteable( isResourceWritable( parentResID, userID, 0 ) );
                    presource.setDeleted( !parentRes.isActive() );
                    presource.addChild( res );
                    presource.setImageName( getNodeImageName( presource ) );
                    root.addChild( presource );
                }
            }
            else
            {
                root.addChild( res );
            }
        }
        else
        {
            if( !keyType.isNumeric() )
            {
                res.setStringKey( key.getDisplayValue().toLowerCase() );
            }
            root.addChild( res );
        }
        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNodeImageName( AbstractData res )
    {
        // Picks an icon by type id. 0, 2, 3, 7 and 14 use the image of the stored status,
        // priority, classification, ITIL type or device type. 1 uses the writable and readable
        // state, and 5 and 6 use the deleted flag. Other ids are resolved through the registered
        // providers' field keys.
        switch( res.getTypeId() )
        {
            case 0:
            {
                StatusVO status = StatusManager.getInstance().get( res.getId() );
                return status == null ? null : status.getImageName();
            }
            case 1:
                // Write access is checked before read access, so a writable resource shows the
                // writable icon whatever its readable flag is.
                if( res.isWriteable() )
                {
                    return "resources_16.gif";
                }
                else if( res.isReadable() )
                {
                    return "resources_read_16.gif";
                }
                else
                {
                    return "resource_forign_16.gif";
                }
            case 2:
            {
                PriorityVO priority = PriorityManager.getInstance().get( res.getId() );
                return priority == null ? null : priority.getImageName();
            }
            case 3:
            {
                ClassificationVO classification = ClassificationManager.getInstance().get( res.getId() );
                return classification == null ? null : classification.getImageName();
            }
            case 4:
                return "kategorie_16.gif";
            case 5:
                if( res.isDeleted() )
                {
                    return "delete_16.gif";
                }
                else
                {
                    return "folder_closed_16.gif";
                }
            case 6:
                if( res.isDeleted() )
                {
                    return "delete_16.gif";
                }
                else
                {
                    return "benutzergr_16.gif";
                }
            case 7:
            {
                ItilVO itiltype = ItilManager.getInstance().get( res.getId() );
                return itiltype == null ? null : itiltype.getImageName();
            }
            case 8:
                return "frei_16.gif";
            case 9:
                return "user_16.gif";
            case 14:
                DeviceTypeVO deviceTypeVO = DeviceTypeManager.getInstance().get( res.getId() );
                return deviceTypeVO == null ? null : deviceTypeVO.getSymbol();
            default:
                // Ids outside the fixed cases are treated as provider ids and mapped back to their
                // field key; an id that is not registered gives a null key and falls through to
                // the plugin settings.
                String fieldName = idToKey.get(res.getTypeId());
                if (Field.USERDATA_LANGUAGE.name().equals(fieldName)) {
                    String val = res.getStringKey();
                    // Other language keys map to "flags/<key>.png", for example "de" becomes
                    // "flags/de.png".
                    if ("xx".equals(val)) { //ANY language is not rendered
                        return null;
                    }
                    return "flags/" + val + ".png";
                } else if (Field.TICKETDATA_CATEGORYID.name().equals(fieldName)) {
                    return "kategorie_16.gif";
                } else {
                    // The first plugin setting that returns a non-null name wins, so their order
                    // in the list matters.
                    for (AdditionalFieldSetting additionalFieldSetting : additionalFieldSettings) {
                        String imageName = additionalFieldSetting.getImageName(fieldName, res.getTypeId(), res.getId(), res.getStringKey());
                        if (imageName != null) {
                            return imageName;
                        }
                    }
                    return null;
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResourceWritable( int resourceId, int userId, int searchDirection )
    {
        // Holding both the read and the read-write resource permissions grants write access to
        // every resource; without both, write access is decided for the single resource.
        UserAccount account = HDUsersAndGroups.getUserAccount( userId );
        if( SystemPermissionChecker.hasAnyPermission( account, HdPermissions.TICKET_RESOURCES_READ )
            && SystemPermissionChecker.hasAnyPermission( account, HdPermissions.TICKET_RESOURCES_READ_WRITE ) )
        {
            return true;
        }
        // An unknown resource id is never writable.
        UserGroupInfo resource = HDUsersAndGroups.getResource( resourceId );
        if( resource == null )
        {
            return false;
        }
        return HDUsersAndGroups.hasWritePermissionInResource( account.getID(), resource );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getResources( boolean onlyOwnResources, int primaryType, int secondaryType )
            throws ServerDataException
    {
        // get the people I'm supporting and build the tree with it
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        // Builds the order tree for the current user, grouped by the primary field and optionally
        // by a secondary field, with -1 meaning no secondary grouping.
        if( currentAccount == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "No current user." ) );
        }

        // Users who are neither resource members nor allowed to read resources get null, which
        // callers treat as an empty tree.
        if( !( HDUsersAndGroups.isResourceMember( currentAccount )
               || SystemPermissionChecker.hasAnyPermission( currentAccount, HdPermissions.TICKET_RESOURCES_READ ) ) )
        {
            // show empty tree
            return null;
        }

        int usrID = HDUsersAndGroups.getUserID( currentAccount );
        // onlyOwnResources is negated because the controller's flag widens the set beyond the
        // user's own resources.
        int[] visibleResources = ServerUtilities.getOpenOrderController().getResources( usrID, !onlyOwnResources );

        Auftrag.Field primaryField = OpenOrderController.getFieldForId( primaryType );
        if( primaryField == null )
        {
            throw new IllegalArgumentException( "The primary grouping type '" + primaryType +
                                                "' is invalid, cannot build orders tree" );
        }

        Auftrag.Field secondaryField = OpenOrderController.getFieldForId( secondaryType );
        // A secondary type of -1 is allowed and leaves secondaryField null; any other id that does
        // not map to a field is rejected.
        if( secondaryType != -1 && secondaryField == null )
        {
            throw new IllegalArgumentException( "The secondary grouping type '" + secondaryType +
                                                "' is invalid, cannot build orders tree" );
        }
        Fetcher fetcher =
                ServerUtilities.getOpenOrderController().getTreeStructure( visibleResources, primaryField, secondaryField );
        Resource currentNode = null;
        Resource root = new Resource( -1, -1, "", 0, 0 );
        // The version is read before the rows are fetched and is attached to the root when the
        // tree is complete.
        int version = ServerUtilities.getOpenOrderController().getVersion( visibleResources );
        Fetcher.Row row;
        while( ( row = fetcher.getNextRow() ) != null )
        {
            FieldVO pa = row.getPrimaryAttribute();
            // Same grouping rule as in getData: a new primary node starts only when the id or, for
            // non-numeric fields, the lowercased value changes.
            if( currentNode == null || currentNode.getId() != pa.getId()
                || ( !primaryField.isNumeric() && !pa.getDisplayValue().toLowerCase().equals( currentNode.getStringKey() ) ) )
            {
                // primary row(s)
                currentNode = addRowToResource( row, primaryField, true, secondaryType != -1, root,
                                                usrID, primaryType );
            }
            // secondary columns
            if( secondaryType != -1 && secondaryType != primaryType )
            {
                // Each row also adds a secondary node under the current primary node. This is
                // skipped when the secondary type equals the primary type, to avoid duplicating
                // the primary level.
                addRowToResource( row, secondaryField, false, false, currentNode, usrID, secondaryType );
            }
        }
        root.updateTreeData( null, currentAccount.getDisplayName() );
        root.setVersion( version );
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getDispatcherResources( int sessionId ) throws ServerDataException
    {
        // Builds a flat dispatcher tree of location nodes with order and unread counts, only for
        // users holding the dispatcher permission.
        UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentAccount == null )
        {
            throw new ServerDataException( new IllegalArgumentException( "No current user." ) );
        }

        if( !SystemPermissionChecker.hasAnyPermission( currentAccount, HdPermissions.DISPATCHER ) )
        {
            return null;
        }

        Resource root = new Resource( -1, -1, "", 0, 0 );
        ResultSet inquiries = null;
        int version = ServerUtilities.conti.getVersion( 7 );
        try
        {
            inquiries = ServerUtilities.conti.getOffene( HDUsersAndGroups.getUserID( currentAccount ), sessionId );
            // The fetcher reads directly from the result set, so that result set stays open until
            // the finally block.
            DispatcherFetcher fetcher = new DispatcherFetcher( inquiries );
            Fetcher.Row row;
            while( ( row = fetcher.getNextRow() ) != null )
            {
                // Nodes use the ORT ordinal as type id and are never marked deleted.
                Resource res = new Resource( Auftrag.Field.ORT.ordinal(), row.getPrimaryAttribute().getId(),
                                             row.getPrimaryAttribute().getDisplayValue(), row.getOrderCount(),
                                             row.getUnreadCount() );
                res.setImageName( getNodeImageName( res ) );
                res.setDeleted( false );
                root.addChild( res );
            }
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            // Only the result set is closed here; no connection or statement is passed.
            ServerDataConnectorImpl.closeAll( null, null, inquiries );
        }
        root.setVersion( version );
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIDForField( String fieldKey )
    {
        // A registered provider id wins over the fixed ids, so a provider registered under a
        // built-in key replaces its fixed id. For example "TICKETDATA_ITILID" yields 7 only while
        // no provider uses that key; unknown names yield -1.
        Integer providerId = keyToId.get( fieldKey );
        if( providerId != null )
        {
            return providerId.intValue();
        }

        try
        {
            Field field = Field.valueOf( fieldKey );
            switch( field )
            {
                case TICKETDATA_RESOURCEID:
                    return 1;
                case TICKETDATA_PRIORITYID:
                    return 2;
                case TICKETDATA_ITILID:
                    return 7;
                case TICKETDATA_CLASSIFICATIONID:
                    return 3;
                case TICKETDATA_CATEGORY:
                    return 4;
                case TICKETDATA_STATUSID:
                    return 0;
                case USERDATA_LOCATION:
                    return 5;
                case USERDATA_GROUP:
                    return 6;
                default:
                    return -1;
            }
        }
        catch( IllegalArgumentException e )
        {
            return -1;
        }
    }

    /**
     * Walks the whole tree and marks resource nodes whose id is not in allowedIDs as unreadable;
     * nodes of other types are left alone but still searched.
     */
    private void updateResources( Entry parent, Set<Integer> allowedIDs )
    {
        if( allowedIDs == null )
        {
            return;
        }
        if( parent.getTypeId() == Auftrag.Field.RESOURCE.ordinal()
            && !allowedIDs.contains( Integer.valueOf( parent.getId() ) ) )
        {
            parent.setReadable( false );
        }
        if( parent.getChildren() != null )
        {
            for( Entry child : parent.getChildren() )
            {
                updateResources( child, allowedIDs );
            }
        }
    }

    /**
     * Boxes the ids into a HashSet for fast membership checks, keeping null as null so that the
     * caller can skip the walk.
     */
    private Set<Integer> toSet( int[] keys )
    {
        if( keys == null )
        {
            return null;
        }

        Set<Integer> set = new HashSet<Integer>();
        for( int i : keys )
        {
            set.add( Integer.valueOf( i ) );
        }
        return set;
    }

    /**
     * Init the provider list
     */
    public void init()
    {
        // Plugin providers get ids from 100 upward. Each following block starts at the next full
        // hundred above the current id, computed as ((id + 100) / 100) * 100. For example, three
        // plugin providers end at 103, so query providers start at 200; with no plugin providers
        // id stays 100 and also becomes 200.
        additionalFieldSettings.addAll( ServerPluginManager.getInstance().get( AdditionalFieldSetting.class ) );

        int id = 100;
        List<ValueProvider> registered = ServerPluginManager.getInstance().get( ValueProvider.class );
        if( registered != null && registered.size() > 0 )
        {
            for( ValueProvider provider : registered )
            {
                registerProvider( id, provider );
                id++;
            }
        }

        // manual fields
        id = ( ( id + 100 ) / 100 ) * 100;
        // Query-based providers form the second block; with none of them, the order field block
        // still moves up by one hundred.
        List<ValueProvider> manuell = QueryValueProvider.getQueryValueProviders();
        if( manuell != null && manuell.size() > 0 )
        {
            for( ValueProvider provider : manuell )
            {
                registerProvider( id, provider );
                id++;
            }
        }

        // order fields
        id = ( ( id + 100 ) / 100 ) * 100;
        // Fixed providers come last, in a fixed order: ticket fields 1 to 3, the automailing
        // values and the language list. Each takes the next id unless its key is already
        // registered.
        registerProvider( id++, new OrderFieldValuesProvider( Field.TICKETDATA_TICKETFIELD1 ) );
        registerProvider( id++, new OrderFieldValuesProvider( Field.TICKETDATA_TICKETFIELD2 ) );
        registerProvider( id++, new OrderFieldValuesProvider( Field.TICKETDATA_TICKETFIELD3 ) );
        registerProvider( id++, new StaticValueProvider( Field.TICKETDATA_AUTOMAILING ) );
        registerProvider( id++, new KeyValueQueryValueProvider( null, Field.USERDATA_LANGUAGE ) );
    }

    /**
     * register one provider
     *
     * @param id the id
     * @param provider the provider
     */
    private void registerProvider( int id, ValueProvider provider )
    {
        // A key seen before keeps its first id, and the new provider is merged into a
        // CombinedValueProvider under that id. The id passed in is not recorded, so init leaves a
        // gap in the numbering.
        Integer recentID = keyToId.get( provider.getFieldKey() );
        if( recentID != null )
        {
            // use ID of first occurrence
            id = recentID.intValue();
            // combine multiple fields for the same key:
            // we get a value with combined value provider, the single value is in the constructor
            ValueProvider recentProvider = providers.get( id );
            // The first provider is wrapped only once; later duplicates are added to the same
            // combined provider.
            if( !( recentProvider instanceof CombinedValueProvider ) )
            {
                recentProvider = new CombinedValueProvider( recentProvider );
            }
            ( (CombinedValueProvider)recentProvider ).addProvider( provider );
            // The combined provider is told its id again each time another provider is merged into
            // it.
            recentProvider.notifyRegisteredId( id );
            providers.put( id, recentProvider );
        }
        else
        {
            // The provider learns its id before it is stored, and both maps are updated so that
            // lookups by key and by id agree.
            provider.notifyRegisteredId( id );
            idToKey.put( id, provider.getFieldKey() );
            keyToId.put( provider.getFieldKey(), Integer.valueOf( id ) );
            providers.put( id, provider );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String fillPlaceholders( String content, Ticket ticket, UserAccount supporter, Locale locale )
    {
        // placeholders for ticket owner
        User ticketOwner = ticket == null ? null : ticket.getValue( Field.TICKETDATA_OWNER, User.class );
        // The ticket owner is resolved once, before the loop, and reused for every ORDERREFERENZ
        // placeholder.
        UserAccount ticketOwnerAccount = ticketOwner == null ? null
                        : HDUsersAndGroups.getUserAccount( ticketOwner.getUserID() );

        int endIndex = 0;
        int startIndex = -1;
        // The search continues right after the text placed by a replacement, so that text is not
        // scanned again.
        while( ( startIndex = content.indexOf( TEXTBAUSTEIN_START_TAG, startIndex + 1 ) ) >= 0 )
        {
            // The end tag is searched only after the start tag, so a text containing a start tag
            // without a later end tag is left unchanged from that point.
            endIndex = content.indexOf( TEXTBAUSTEIN_END_TAG, startIndex + TEXTBAUSTEIN_START_TAG.length() );
            if( endIndex >= 0 )
            {
                String placeHolder = content.substring( startIndex + TEXTBAUSTEIN_START_TAG.length(), endIndex );
                // The name must split into exactly two parts at dots; names like "A" or "A.b.c"
                // are left in the text as written.
                String[] parts = placeHolder.split( "\\." );
                if( parts.length == 2 )
                {
                    String type = parts[0];
                    String fieldname = parts[1];
                    String replacer = null;
                    if( TEXTBAUSTEIN_ORDERREF.equals( type ) )
                    {
                        Field fieldToUse = null;
                        // Field keys are compared case-insensitively and the first matching enum
                        // constant wins; if nothing matches, fieldToUse stays null and
                        // getDisplayString returns "".
                        for( Field field : Field.values() )
                        {
                            if( field.name().startsWith( "TICKETDATA_" ) || field.name().startsWith( "USERDATA_" ) )
                            {
                                String key = field.getKey();
                                if( key != null && key.equalsIgnoreCase( fieldname ) )
                                {
                                    fieldToUse = field;
                                    break;
                                }
                            }
                        }
                        replacer = getDisplayString( ticket, ticketOwnerAccount, supporter, fieldToUse, true, locale );
                    }
                    else if( TEXTBAUSTEIN_SUPPORTERREF.equals( type ) )
                    {
                        Field fieldToUse = null;

                        for( Field field : Field.values() )
                        {
                            if( field.name().startsWith( "USERDATA_" ) && ( field.getKey() != null
                                                                              && field.getKey().equalsIgnoreCase(
                                    fieldname ) ) )
                            {
                                fieldToUse = field;
                                break;
                            }
                        }
                        replacer = getDisplayString( ticket, ticketOwnerAccount, supporter, fieldToUse, false, locale );
                    }
                    // The whole tag, both tags included, is replaced by the text that
                    // getDisplayString produced.
                    content = content.substring( 0, startIndex ) + replacer
                              + content.substring( endIndex + TEXTBAUSTEIN_END_TAG.length() );
                    // For example, a tag at index 1 replaced by "xy" sets startIndex to 2, and the
                    // next search starts at 3, just past "xy"; an empty replacement sets
                    // startIndex to 0, so the search resumes at index 1.
                    startIndex += String.valueOf( replacer ).length() - 1;
                }
            }
        }
        return content;
    }

    private String getDisplayString( Ticket ticket, UserAccount ticketOwnerAccount, UserAccount supporterAccount,
                                     Field fieldToUse, boolean useTicketOwner, Locale locale )
    {
        // Reads the field from the ticket, the ticket owner or the supporter and formats it for
        // text. Arrays are joined, dates are formatted in the locale, and a missing value becomes
        // "".
        Object value = null;
        if( fieldToUse != null )
        {
            if( fieldToUse.name().startsWith( "TICKETDATA_" ) )
            {
                if( ticket != null )
                {
                    if( Field.TICKETDATA_ORDERID == fieldToUse )
                    {
                        // The order id is shown in the same form that is used in email subjects.
                        value = Tickets.getTicketIDForEmailSubject( ticket.getId() );
                    }
                    else if( Field.TICKETDATA_PRIORITYID == fieldToUse )
                    {
                        // The priority is shown by its name, with "" when the ticket has no
                        // priority or the id is unknown.
                        value = "";
                        Integer prioInt = ticket.getValue( fieldToUse, Integer.class );
                        if( prioInt != null )
                        {
                            int prioId = prioInt;
                            PriorityVO prio = PriorityManager.getInstance().get( prioId );
                            if( prio != null )
                            {
                                value = prio.getDisplayValue();
                            }
                        }
                    }
                    else
                    {
                        value = ticket.getValue( fieldToUse, fieldToUse.getClassType() );
                    }
                }
            }
            else if( fieldToUse.name().startsWith( "USERDATA_" ) )
            {
                // Group and location ids are swapped for their display-name fields, so
                // placeholders show names instead of ids.
                if( Field.USERDATA_GROUP.equals( fieldToUse ) )
                {
                    fieldToUse = Field.USERDATA_GROUP_DISPLAYNAME;
                }
                if( Field.USERDATA_LOCATION.equals( fieldToUse ) )
                {
                    fieldToUse = Field.USERDATA_LOCATION_DISPLAYNAME;
                }

                if( useTicketOwner )
                {
                    if( ticketOwnerAccount != null )
                    {
                        // Owner values are read through the user field registered for the database
                        // key. Display name and location name are handled only when no such user
                        // field exists.
                        UserField<?> userField = HDFieldLocator.getUserFieldForDBKey( fieldToUse.getKey() );
                        if (userField != null)
                        {
                            value = ticketOwnerAccount.getValue( userField );
                        }
                        else if( Field.USERDATA_DISPLAYNAME.getKey().equalsIgnoreCase( fieldToUse.getKey() ) )
                        {
                            value = ticketOwnerAccount.getDisplayName();
                        }
                        else if ( Field.USERDATA_LOCATION_DISPLAYNAME.getKey().equalsIgnoreCase( fieldToUse.getKey() ) )
                        {
                            // The location name comes from the location field's search tag map,
                            // using the owner's location id as key.
                            Map<? extends Comparable<?>, String> locationData = HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData();
                            Integer locationId = (Integer)ticketOwnerAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                            if( locationId != null )
                            {
                                value = locationData.get( locationId );
                            }
                        }
                    }
                }
                else
                {
                    // On the supporter path a failing lookup is logged and yields "", so one bad
                    // placeholder does not stop the others.
                    try
                    {
                        UserField<?> userField = HDFieldLocator.getUserFieldForDBKey( fieldToUse.getKey() );
                        if ( userField != null )
                        {
                            value = supporterAccount.getValue( userField );
                        }
                        else if( Field.USERDATA_DISPLAYNAME.getKey().equalsIgnoreCase( fieldToUse.getKey() ) )
                        {
                            value = supporterAccount.getDisplayName();
                        }
                    }
                    catch( IllegalArgumentException exc )
                    {
                        HDLogger.error( exc );
                        value = "";
                    }
                }
            }
        }
        // Array values are joined with "; ", the same separator getValueDisplayName uses.
        if( value instanceof String[] )
        {
            StringBuilder b = new StringBuilder();
            String[] vals = (String[])value;
            for( String val : vals )
            {
                if( b.length() > 0 )
                {
                    b.append( "; " );
                }
                b.append( val );
            }
            value = b;
        }
        if( value instanceof Date )
        {
            // Dates use the medium date style and the short time style of the requested locale.
            value = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale ).format( value );
        }
        return value == null ? "" : value.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getDefaultFont() throws ServerDataException
    {
        // An empty configured name or a size of 0 or less falls back to the defaults of the
        // configuration keys.
        String fontName = DEFAULT_TICKET_FONT_NAME_VALUE.get();
        int fontSize = DEFAULT_TICKET_FONT_SIZE_VALUE.get();
        if( StringFunctions.isEmpty( fontName ) )
        {
            fontName = HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault();
        }
        if( fontSize <= 0 )
        {
            fontSize = Integer.parseInt( HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getDefault() );
        }
        return new Font( fontName, Font.PLAIN, fontSize );
    }

    /**
     * {@inheritDoc}
     * @throws ServerDataException
     */
    @Override
    public Field[] getDisplayableTicketFields( ContextType contextType ) throws ServerDataException
    {
        // Only the enduser context gets a column list; every other context receives null.
        Field[] config = null;
        if( contextType == ContextType.enduser )
        {
            String userColumns = ServerUtilities.getOldstyleUserColumsFromConfigProperty();
            if( userColumns == null || userColumns.length() == 0 )
            {
                // An empty or missing configuration uses six default columns; see the comment on
                // the static column table for the fields they select.
                userColumns = "0,1,3,2,4,5";
            }
            String[] colsStr = userColumns.split( "," );
            config = new Field[colsStr.length];
            for( int i = 0; i < colsStr.length; i++ )
            {
                // Each number indexes TICKET_COLUMNS_ENDUSER. A number outside 0 to 22 or a
                // non-numeric entry throws instead of being skipped.
                config[i] = TICKET_COLUMNS_ENDUSER.get( Integer.parseInt( colsStr[i] ) );
            }

            List<Field> configFields = new ArrayList<Field>( Arrays.asList( config ) );
            List<TicketFieldRemover> fieldRemovers =
                    ServerPluginManager.getInstance().get( TicketFieldRemover.class );
            // Plugins can then remove columns from the configured list before it is converted back
            // to an array.
            for( TicketFieldRemover provider : fieldRemovers )
            {
                provider.removeUnwantedFields( configFields );
            }
            config = configFields.toArray( new Field[0] );
        }
        return config;
    }

    @Override
    public boolean isSupporterNameDisplayable( ContextType contextType ) throws ServerDataException
    {
        // End users see the supporter name only when the client configuration allows it; all other
        // contexts always do.
        if( contextType == ContextType.enduser )
        {
            return ServerUtilities.CLIENT_ENDUSER_SHOWBEARBEITER.get();
        }
        else
        {
            return true;
        }
    }

    @Override
    public List<Sorting.TranslatedSortField> getSortableFields( ContextType contextType, Field[] displayableTicketFields )
    {
        // Collects sort options for the displayed columns, labelled in the request thread's
        // locale. Columns without a sort option add nothing.
        ArrayList<Sorting.TranslatedSortField> sortConfigs = new ArrayList<Sorting.TranslatedSortField>();

        LocalizationBundle localization =
                (LocalizationBundle)ServerPluginManager.getInstance().getSingleInstance( LocalizationBundle.class );

        TranslationTextConnector conFactory =
                (TranslationTextConnector)ServerPluginManager.getInstance().getSingleInstance(
                    TranslationTextConnector.class );

        final Localization instance = localization.getInstance( ClientLocale.getThreadLocale(), conFactory );

        for( Field field : displayableTicketFields )
        {
            switch( field )
            {
                case TICKETDATA_OWNER:
                    sortConfigs.add( new Sorting.TranslatedSortField( Sorting.SortField.TICKETOWNER, instance.getTranslation(
                        "sort.owner" ) ) );
                    break;
                case TICKETDATA_STATUSID:
                    // The status column adds two options, unread and status, and the unread label
                    // differs for end users.
                    sortConfigs.add(
                        new Sorting.TranslatedSortField( Sorting.SortField.UNREAD,
                                                 instance.getTranslation(
                                                     contextType == ContextType.enduser ? "sort.unread.enduser"
                                                                                        : "sort.unread" ) ) );
                    sortConfigs.add( new Sorting.TranslatedSortField( Sorting.SortField.STATUSID, instance.getTranslation(
                        "sort.state" ) ) );
                    break;
                case TICKETDATA_LASTMODIFIED:
                    sortConfigs.add( new Sorting.TranslatedSortField( Sorting.SortField.LASTMODIFIED, instance.getTranslation(
                        "sort.lastmodified" ) ) );
                    break;
                case TICKETDATA_PRIORITYID:
                    sortConfigs.add( new Sorting.TranslatedSortField( Sorting.SortField.PRIOID, instance.getTranslation(
                        "sort.prio" ) ) );
                    break;
                case TICKETDATA_TICKETID:
                    sortConfigs.add( new Sorting.TranslatedSortField( Sorting.SortField.TICKETID, instance.getTranslation(
                        "sort.ticketId" ) ) );
                    break;
                case TICKETDATA_SUBJECT:
                    sortConfigs.add( new Sorting.TranslatedSortField( Sorting.SortField.SUBJECT, instance.getTranslation(
                        "sort.subject" ) ) );
                    break;
                default:
                    break;
            }
        }

        //place all lists in the correct order to ensure the sorting falls back to a reasonable default.
        Collections.sort( sortConfigs, new Comparator<Sorting.TranslatedSortField>()
        {
            @Override
            public int compare( Sorting.TranslatedSortField o1, Sorting.TranslatedSortField o2 )
            {
                // The result follows the SortField enum order, not the column order, so the first
                // option is the same whatever the column configuration is.
                return o1.getSortField().ordinal() - o2.getSortField().ordinal();
            }
        } );

        return sortConfigs;
    }

    @Override
    public int getDefaultReactivationTimeInDays()
    {
        // Returns the in-memory configuration value; this value has no table write-through.
        return DEFAULT_TICKET_REACTIVATION_TIME.get();
    }
}
