/*
 * Supplies the configuration pages for ticket field values: one group holding five categories
 * (locations, priorities, Schwellwerte, categories and classifications), each with an icon and
 * property groups. The framework asks top down, group key to category key to property group key,
 * and each add method answers only for the constants declared here. Those groups are filled with
 * list editors, label entries, an escalation action select and threshold unit fields. On save, the
 * threshold values go into the settings, while each edited list is reconciled with the database
 * through its manager: rows are added, updated or flagged. validate checks names, IDs and
 * threshold ranges, and getSelectValues supplies the parent and resource choices for category
 * rows.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds only the connection factory as instance state; every other value is taken from the
 * settings passed into each call.
 */
public class HDConfigStructureProviderTicketValues extends AbstractStructureProvider
{

    /**
     * Key of the only group this provider registers; addCategoriesTo adds categories just for this
     * key, and it is also the translation key of the group title.
     */
    public static final String GROUP_VALUES = "ticketvalues";

    /**
     * the root property group to view all locations in a list.
     */
    public static final String PROP_GROUP_LOCATIONS = "helpdesk.main.locations.main";

    /**
     * the title and sub text view on a category page
     */
    public static final String PROP_GROUP_LOCATIONS_TITLE_LABEL = "helpdesk.locations.title_label";

    /**
     * Category key whose page carries the location title label and list groups; the same key
     * selects the location icon and the duplicate name check in validate.
     */
    private static final String CATEGORY_LOCATIONS = "helpdesk.main.locations";

    /**
     * the root property group to view all classifications in a list.
     */
    public static final String PROP_GROUP_CLASSIFICATIONS = "helpdesk.main.classifications.main";

    /**
     * the title and sub text view on a category page
     */
    public static final String PROP_GROUP_CLASSIFICATIONS_TITLE_LABEL = "helpdesk.classifications.title_label";

    private static final String CATEGORY_CLASSIFICATIONS = "helpdesk.main.classifications";

    /**
     * the root property group to view all priorities in a list.
     */
    public static final String PROP_GROUP_PRIORITIES = "helpdesk.main.priorities.main";

    /**
     * the title and sub text view on a category page
     */
    public static final String PROP_GROUP_PRIORITIES_TITLE_LABEL = "helpdesk.priorities.title_label";

    private static final String CATEGORY_PRIORITIES = "helpdesk.main.priorities";

    /**
     * the root property group to view all categories in a list.
     */
    public static final String PROP_GROUP_CATEGORIES = "helpdesk.main.categories.main";

    /**
     * the title and sub text view on a category page
     */
    public static final String PROP_GROUP_CATEGORIES_TITLE_LABEL = "helpdesk.categories.title_label";

    private static final String CATEGORY_CATEGORIES = "helpdesk.main.categories";

    /**
     * Category key for the threshold page, which carries the auto escalation and deadline groups
     * and whose values validate checks as ranges.
     */
    private static final String CATEGORY_SCHWELLWERTE = "helpdesk.main.schwellwerte";

    /**
     * the root property group to change all auto escalation settings
     */
    public static final String PROP_GROUP_AUTO_ESCALATION = "helpdesk.tickets.autoesca";

    /**
     * the root property group to change all deadline settings
     */
    public static final String PROP_GROUP_DEADLINE = "helpdesk.tickets.deadline";

    /**
     * Source of database connections, used directly by getDeletedStatuses and handed to the
     * location and priority list properties.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * constructor
     */
    public HDConfigStructureProviderTicketValues( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Status IDs whose actions are left out of the escalation warning action select even when
     * their status lies inside the searched range.
     */
    private static final Set<Integer> STATUSES_TO_NOT_AUTO_SET_FOR_ESCALATION = new HashSet<>(
        Arrays.asList( 101, 102, 103, 109, 211, 260, 293 ) );

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission[] getRequiredPermissions()
    {
        // Both permissions are returned together as the requirement for these pages.
        return new Permission[]{ Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean isAdvanced, ConfigStructureSettings settings )
    {
        // Adds the single group, with its title translated from the group key itself.
        groups.add( new ConfigGroup( 125, GROUP_VALUES, translate(settings, GROUP_VALUES) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean isAdvanced,
                          ConfigStructureSettings settings )
    {
        // Only the ticket values group gets categories; any other group key leaves the set
        // unchanged, since the switch has no other case.
        switch( groupKey )
        {
            case GROUP_VALUES:
                // Each category pairs its key with a translated title and a further string; the
                // same keys are matched again in getCategoryIcon, addPropertyGroupsTo and
                // validate.
                categories.add( new ConfigCategory( 131, CATEGORY_LOCATIONS,
                                                    translate(settings, "Locations"),
                                                    "ticket.values.locations" ) );
                categories.add( new ConfigCategory( 132, CATEGORY_PRIORITIES,
                                                    translate(settings, "Priorities"),
                                                    "ticket.values.priorities" ) );
                categories.add( new ConfigCategory( 133, CATEGORY_SCHWELLWERTE,
                                                    translate(settings, "Schwellwerte"),
                                                    "ticket.settings.schwellwerte" ) );
                categories.add( new ConfigCategory( 134, CATEGORY_CATEGORIES,
                                                    translate(settings, "Categories"),
                                                    "ticket.values.categories" ) );
                categories.add( new ConfigCategory( 135, CATEGORY_CLASSIFICATIONS,
                                                    translate(settings, "Classifications"),
                                                    "ticket.values.classifications" ) );
                break;
        }
    }

    @Override
    public URL getCategoryIcon( String categoryKey )
    {
        try
        {
            // Maps each of the five category keys to a bundled PNG; getResource yields null when
            // the image is absent, and unknown keys fall through to null.
            switch( categoryKey )
            {
                case CATEGORY_LOCATIONS:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/location_48.png" );
                case CATEGORY_CLASSIFICATIONS:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/classification_48.png" );
                case CATEGORY_CATEGORIES:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/category_48.png" );
                case CATEGORY_PRIORITIES:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/priority_48.png" );
                case CATEGORY_SCHWELLWERTE:
                    return getClass().getResource( "/com/inet/helpdesk/images/config/threshold_48.png" );

            }

            return null;
        }
        catch( Exception e )
        {
            // A failure while resolving the resource also yields null, so a missing icon does not
            // abort building the page.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, String categoryKey, boolean isAdvanced,
                              ConfigStructureSettings settings )
    {
        // Each list category gets the same pair of property groups, title label first and list
        // second, built with the same two numbers; the threshold category instead gets the auto
        // escalation and deadline groups with translated titles, and other keys add nothing.
        switch( categoryKey )
        {
            case CATEGORY_LOCATIONS:
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_LOCATIONS_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_LOCATIONS ) );
                break;
            case CATEGORY_CLASSIFICATIONS:
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_CLASSIFICATIONS_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CLASSIFICATIONS ) );
                break;
            case CATEGORY_PRIORITIES:
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_PRIORITIES_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_PRIORITIES ) );
                break;
            case CATEGORY_CATEGORIES:
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_CATEGORIES_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CATEGORIES ) );
                break;
            case CATEGORY_SCHWELLWERTE:
                configPropertyGroups.add( new ConfigPropertyGroup( 125, PROP_GROUP_AUTO_ESCALATION,
                                                                   translate( settings, PROP_GROUP_AUTO_ESCALATION ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 126, PROP_GROUP_DEADLINE,
                                                                   translate( settings, PROP_GROUP_DEADLINE ) ) );
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( Set<ConfigProperty> configProperties, String propertyGroupKey, boolean isAdvanced,
                          ConfigStructureSettings settings )
    {
        // Dispatches on the keys from addPropertyGroupsTo: list groups get one list property that
        // loads its own rows, title label groups get a single Label entry, and the two threshold
        // groups get unit fields.
        switch( propertyGroupKey )
        {
            case PROP_GROUP_LOCATIONS:
                // The location and priority lists receive the connection factory; the
                // classification and category lists get only the settings and a translating
                // callback.
                configProperties.add( new LocationListConfigProperty( settings, t -> translate(settings, t), connectionFactory ) );
                break;
            case PROP_GROUP_LOCATIONS_TITLE_LABEL:
                addTo( configProperties, "locations.title_label", "Label", settings );
                break;
            case PROP_GROUP_CLASSIFICATIONS:
                configProperties.add( new ClassificationListConfigProperty( settings, t -> translate(settings, t) ) );
                break;
            case PROP_GROUP_CLASSIFICATIONS_TITLE_LABEL:
                addTo( configProperties, "classifications.title_label", "Label", settings );
                break;
            case PROP_GROUP_CATEGORIES:
                configProperties.add( new CategoryListConfigProperty( settings, t -> translate(settings, t) ) );
                break;
            case PROP_GROUP_CATEGORIES_TITLE_LABEL:
                addTo( configProperties, "categories.title_label", "Label", settings );
                break;
            case PROP_GROUP_PRIORITIES:
                configProperties.add( new PriorityListConfigProperty( connectionFactory, settings, t -> translate(settings, t) ) );
                break;
            case PROP_GROUP_PRIORITIES_TITLE_LABEL:
                addTo( configProperties, "priorities.title_label", "Label", settings );
                break;
            case PROP_GROUP_AUTO_ESCALATION:
                // The escalation warning action select is built only in advanced mode; the two
                // unit fields below are added in both modes.
                if (isAdvanced)
                {
                    // ensure the current saved value will be in the list
                    Integer currentValue = Integer.valueOf( settings.getValue( HDConfigKeys.ESCALATION_WARNING_ACTION ) );
                    // Candidates are actions whose status lies from 101 to 149 and is not in the
                    // exclusion set; passing the saved action ID lets that action stay listed even
                    // if it is flagged deleted.
                    List<LocalizedKey> escaStatuses = getActionsWithCustomNonDeletedEndStatusBetweenOrIncludingCurrentValue( 101, 149, STATUSES_TO_NOT_AUTO_SET_FOR_ESCALATION, currentValue );
                    // An entry with key -1 and an empty label is appended in every case, so the
                    // list has one element even when no action qualifies.
                    escaStatuses.add( new LocalizedKey( "-1", "" ) );

                    // Maybe nothing to display, so show specific info text
                    if( escaStatuses.size() == 1 )
                    {
                        // Size 1 means only the -1 entry is present, so a KeyLabel with an
                        // explanatory text replaces the select; its first argument is the current
                        // set size times 100, e.g. 200 when two properties already exist.
                        configProperties.add( new ConfigProperty( configProperties.size() * 100, "noEscalationWarningActions",
                                                                  "KeyLabel",
                                                                  translate( settings, HDConfigKeys.ESCALATION_WARNING_ACTION.getKey() ),
                                                                  translate( settings, "noEscalationWarningActions" ), null, null ) );
                    }
                    else
                    {
                        // Otherwise the select offers all candidates, with the saved action ID
                        // turned back into a string as its value.
                        addSelectTo( configProperties, HDConfigKeys.ESCALATION_WARNING_ACTION.getKey(), String.valueOf( currentValue ), "SimpleText",
                                     settings, escaStatuses );
                    }
                }

                // Both threshold fields share one unit list: factor 60 labelled with the minutes
                // text and factor 1 labelled with the hours text.
                List<UnitConfigProperty.Unit> units = new ArrayList<>();
                units.add( new UnitConfigProperty.Unit( 60, translate( settings, "mail.timer.minutes" ) ) );
                units.add( new UnitConfigProperty.Unit( 1, translate( settings, "mail.timer.hours" ) ) );

                // Yellow and red escalation thresholds are stored under their own keys; save later
                // truncates both to two decimals.
                addUnitTo( configProperties, HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD, settings, units );
                addUnitTo( configProperties, HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD, settings, units );
                break;
            case PROP_GROUP_DEADLINE:
                // The deadline group builds an identical unit list for its own yellow and red
                // thresholds.
                List<UnitConfigProperty.Unit> units1 = new ArrayList<>();
                units1.add( new UnitConfigProperty.Unit( 60, translate( settings, "mail.timer.minutes" ) ) );
                units1.add( new UnitConfigProperty.Unit( 1, translate( settings, "mail.timer.hours" ) ) );
                addUnitTo( configProperties, HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD, settings, units1 );
                addUnitTo( configProperties, HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD, settings, units1 );
                break;
        }
    }

    /**
     * Builds the escalation warning candidates from all actions of the data connector. An action
     * is kept when its status is not in the exclusion set, lies within minStatus to maxStatus
     * inclusive, is not flagged deleted unless its ID equals currentValue, and is not a status
     * returned by getDeletedStatuses. With 101 to 149, status 120 is kept, 102 is dropped by the
     * set and 150 by the range. Each kept action becomes a key of its ID and a label of its name.
     */
    private List<LocalizedKey> getActionsWithCustomNonDeletedEndStatusBetweenOrIncludingCurrentValue( int minStatus, int maxStatus, Set<Integer> statusesToNotSet, Integer currentValue )
    {
        // The connector is looked up through the plugin manager on each call instead of being held
        // as a field.
        ServerDataConnector sdc = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
        try
        {
            Set<Integer> deletedStatuses = getDeletedStatuses();
            return sdc.getAllActions().stream().filter( action -> !statusesToNotSet.contains( action.getStateId() ) && (action.getStateId() >= minStatus && action.getStateId() <= maxStatus) && (!action.isDeleted() || action.getId() == currentValue) && !deletedStatuses.contains( action.getStateId() ) ).map( action -> new LocalizedKey( "" + action.getId(), action.getName() ) ).collect( Collectors.toList() );
        }
        catch( ServerDataException e )
        {
            // If the actions cannot be read, the error is logged and an empty list returned, which
            // leads addPropertiesTo to show the info text instead of the select.
            HDLogger.error( e );
            return new ArrayList<>();
        }

    }

    /**
     * Collects the Status values of all tblStatus rows with geloescht = 1. Any failure, including
     * failing to connect, is logged and the values read so far are returned, so callers get at
     * worst an empty set and then exclude nothing by it.
     */
    private Set<Integer> getDeletedStatuses()
    {
        Set<Integer> result = new HashSet<>();

        // try-with-resources closes the result set, statement and connection in reverse order,
        // also when reading fails.
        try (Connection con = this.connectionFactory.getConnection();
             PreparedStatement st = con.prepareStatement( "select Status from tblStatus where geloescht = 1" );
             ResultSet rs = st.executeQuery())
        {
            while( rs.next() )
            {
                int status = rs.getInt( 1 );
                result.add( status );
            }
        }
        catch( Throwable e )
        {
            HDLogger.error( e );
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {

        // Handles one key per call: Locations, Classifications, Categories and Priorities are
        // reconciled with their managers, the four threshold keys are normalized and written to
        // the settings, and any other key returns NONE. The three list branches that read changed
        // values also return NONE when there are none, while Categories returns SAVE after
        // processing.
        if (key.equals("Locations"))
        {
            // The edited rows are read from the changed values rather than from the value
            // argument; each row is a map of field names to strings.
            List<Map<String, String>> changedValueRaw = settings.getChangedValue("Locations", List.class );
            if (changedValueRaw != null)
            {
                for( Map<String, String> element : changedValueRaw )
                {
                    // The hide entry is dropped from every row so it is not part of the JSON that
                    // is turned into LocationVO objects.
                    element.remove( "hide" );
                }

                // convert raw data to LocationVO
                Json json = new Json();
                // Serializing the maps to JSON and parsing that as LocationList turns the string
                // rows into typed value objects in one step.
                LocationList list = json.fromJson(json.toJson(changedValueRaw), LocationList.class);

                LocationManager m = LocationManager.getInstance();

                // IDs of all stored locations start as candidates for flagging; each submitted ID
                // is struck off in the loop, and whatever remains afterwards is absent from the
                // submitted list.
                List<LocationVO> all = m.getAll(false);
                List<Integer> ids = new ArrayList<>( all.stream().map( l -> l.getId() ).collect( Collectors.toList() ) );

                // save new and updated elements to the database
                for( LocationVO c : list )
                {
                    // The manager lookup decides between add and update: no stored row for the ID
                    // means the location is new.
                    LocationVO old = m.get(c.getId());
                    try
                    {
                        // Integer.valueOf makes this List.remove(Object), removing the ID value;
                        // passing an int would remove by index instead.
                        ids.remove( Integer.valueOf( c.getId() ) );

                        if (old == null)
                        {
                            m.add(c);
                        }
                        else
                        {
                            m.update(c);
                        }

                    }
                    catch( SQLException e )
                    {
                        ids.add( Integer.valueOf( c.getId() ) );

                        HDLogger.error( e );
                        // On a database error the ID is put back, the error logged and a
                        // translated DBError message raised, which ends the save at this row.
                        throw new ClientMessageException( translate(settings, "DBError" ) );
                    }
                }

                // delete all  that are not included in the changedValues from the database
                ids.forEach( i -> {
                    try
                    {
                        // Remaining locations are not deleted from the table: each is rewritten
                        // with all its stored values and true as the last constructor argument.
                        LocationVO locationVO = m.get( i );
                        m.update( new LocationVO( locationVO.getId(), locationVO.getDisplayValue(), locationVO.getComment(), locationVO.getAddress(), locationVO.getValues(), locationVO.getSLA_PriID(), true ) );
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate(settings, "DBError" ) );
                    }
                } );

                // SAVE is reached only after every submitted row and every remaining ID has been
                // written.
                return ConfigStructure.SaveState.SAVE;
            }

        }
        else if (key.equals("Classifications"))
        {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Classifications", List.class );
            if (changedValueRaw != null)
            {
                // Image data is taken from the raw rows before they are changed and converted;
                // storeIcons needs it for each saved classification.
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );

                for( Map<String, String> element : changedValueRaw )
                {
                    element.remove( "hide" );
                }

                // convert raw data to DBElements
                Json json = new Json();
                ClassificationList list = json.fromJson(json.toJson(changedValueRaw), ClassificationList.class);

                ClassificationManager m = ClassificationManager.getInstance();

                List<ClassificationVO> all = m.getAll(false);
                List<Integer> ids = new ArrayList<>( all.stream().map( l -> l.getId() ).collect( Collectors.toList() ) );

                // save new and updated elements to the database
                for( ClassificationVO c : list )
                {
                    ClassificationVO old = m.get(c.getId());
                    try
                    {
                        ids.remove( Integer.valueOf( c.getId() ) );

                        if (old == null)
                        {
                            m.add(c);
                        }
                        else
                        {
                            m.update(c);
                        }

                        // After the row exists, storeIcons gets the image data, the type number 3,
                        // the row ID and its image name; when it returns a path, the row is
                        // updated a second time with that path as image name.
                        String relativePath = TicketValueIconConfigProperty.storeIcons( serializedImageData, 3, c.getId(), c.getImageName() );
                        if (relativePath != null)
                        {
                            m.update( new ClassificationVO( c.getId(), c.getDisplayValue(), c.getInfo(), relativePath, c.isDeleted() ) );
                        }
                    }
                    catch( SQLException e )
                    {
                        ids.add( Integer.valueOf( c.getId() ) );

                        HDLogger.error( e );
                        throw new ClientMessageException( translate(settings, "DBError" ) );
                    }
                }

                // delete all  that are not included in the changedValues from the database
                ids.forEach( i -> {
                    try
                    {
                        ClassificationVO c = m.get( i );
                        // Remaining classifications keep name, info and image but are rewritten
                        // with true in the position that isDeleted fills above.
                        m.update( new ClassificationVO( c.getId(), c.getDisplayValue(), c.getInfo(), c.getImageName(), true ) );
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate(settings, "DBError" ) );
                    }
                } );
                return ConfigStructure.SaveState.SAVE;
            }

        }
        else if (key.equals("Categories"))
        {
            // Unlike the other lists, categories are parsed from the value argument itself.
            List<Map<String, String>> cats = new Json().fromJson( value, List.class );
            if (cats != null)
            {
                for (Map<String, String> catMap : cats)
                {
                    String parentID = catMap.get("ParentID");
                    // A ParentID given as a JSON object string is replaced by its key entry, and
                    // an empty ParentID then becomes 0.
                    if (parentID.startsWith("{"))
                    {
                        catMap.put( "ParentID", (String) new Json().fromJson( parentID, Map.class ).get( "key" ) );
                    }
                    if ("".equals(catMap.get( "ParentID" )))
                    {
                        catMap.put( "ParentID", "0" );
                    }
                    String resID = catMap.get("ResID");
                    // DisplayResID, path, level, isNewlyCreated and inheritedResource are removed
                    // so they are not part of the CategoryVO conversion; ResID is unwrapped from a
                    // JSON object string the same way as ParentID.
                    catMap.remove( "DisplayResID" );
                    catMap.remove( "path" );
                    catMap.remove( "level" );
                    if (resID.startsWith("{"))
                    {
                        catMap.put( "ResID", (String) new Json().fromJson( resID, Map.class ).get( "key" ) );
                    }
                    catMap.remove( "isNewlyCreated" );
                    catMap.remove( "inheritedResource" );
                }
            }

            // The cleaned maps become CategoryVO objects through the same JSON round trip as the
            // other lists.
            CategoryList list = new Json().fromJson( new Json().toJson( cats ), CategoryList.class );
            CategoryManager m = CategoryManager.getInstance();

            List<CategoryVO> all = m.getAll(false);
            List<Integer> ids = new ArrayList<>( all.stream().map( l -> l.getId() ).collect( Collectors.toList() ) );

            // save new and updated elements to the database
            Map<String,String> oldIdToNewId = new HashMap<>();
            // oldIdToNewId maps the submitted ID of each category the manager adds to the ID that
            // add returns, both as strings. A later row with a negative ParentID is re-pointed to
            // that new ID, so a child picks up the new parent ID only when its parent came earlier
            // in the list; e.g. parent -1 added as 57 turns a following child's ParentID -1 into
            // 57.
            for( CategoryVO c : list )
            {
                // The submitted ID is kept because c may be replaced below, and this ID is both
                // the mapping key and the entry struck from the deletion candidates.
                int originalID = c.getId();
                CategoryVO old = m.get( originalID );
                try
                {
                    // fix parent category values for parent categories who are new created
                    if (c.getParentCategoryID() < 0)
                    {
                        // update the parent index for element with all new parent IDs
                        Map<String, Object> map = new Json().fromJson( new Json().toJson( c ), Map.class );
                        String newID = oldIdToNewId.get( ((Integer) map.get( "ParentID" )).toString() );
                        if (newID != null)
                        {
                            map.put( "ParentID", Integer.valueOf( newID ) );
                        }
                        c = new Json().fromJson( new Json().toJson( map ), CategoryVO.class );
                    }

                    if (old == null)
                    {
                        int newID = m.add(c);
                        oldIdToNewId.put( "" + originalID, "" + newID );
                    }
                    else
                    {
                        m.update(c);
                    }

                    // The cast to Integer selects List.remove(Object), so the original ID value is
                    // removed rather than an index.
                    ids.remove( (Integer) originalID );
                }
                catch( SQLException e )
                {
                    HDLogger.error( e );
                    throw new ClientMessageException( translate(settings, "DBError" ) );
                }
            }

            // delete categories that are not included in the changedValues from the database
            ids.forEach( i -> {
                try
                {
                    CategoryVO c = m.get( i );
                    // Remaining categories keep their values and are rewritten with true in the
                    // slot after isHidden, so the row stays but is flagged.
                    m.update( new CategoryVO( c.getId(), c.getDisplayValue(), c.getParentCategoryID(), c.getResourceID(), c.isHidden(), true, c.getAbsender() ) );
                }
                catch( SQLException e )
                {
                    HDLogger.error( e );
                    throw new ClientMessageException( translate(settings, "DBError" ) );
                }
            } );
            return ConfigStructure.SaveState.SAVE;
        }
        else if (key.equals( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.getKey() ) ||
                    key.equals( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD.getKey() ) ||
                    key.equals( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.getKey() ) ||
                    key.equals( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD.getKey() ) )
        {
            // Blank or null thresholds are saved as an empty string; others are truncated toward
            // zero to two decimals: 1.239 becomes 123.9, the int cast gives 123, and 123 / 100.0
            // gives 1.23, while a whole 2 is stored as 2.0. A non-numeric value makes
            // Double.valueOf throw NumberFormatException.
            if( value != null && value.trim().length() > 0 ) {
                value = "" + (int) (Double.valueOf( value ) * 100.0) / 100.0;
            }
            else
            {
                value = "";
            }
            // The normalized value is written straight to the settings, with no database access
            // for these keys.
            settings.save( key, value );
            return ConfigStructure.SaveState.SAVE;
        }
        else if (key.equals( "Priorities" ))
        {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Priorities", List.class );
            if (changedValueRaw != null)
            {
                // As with classifications, image data is taken from the raw rows before they are
                // changed.
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );

                // remove values that don't exist in the database element
                for( Map<String, String> element : changedValueRaw )
                {
                    // These four keys carry page state rather than PriorityVO fields, so they are
                    // dropped before conversion.
                    element.remove("IsDefault");
                    element.remove("allids");
                    element.remove( "hide" );
                    element.remove( "isNewlyCreated" );
                    // set empty numbers to non empty numbers
                    if ("".equals( element.get("DeadLine").trim() ))
                    {
                        // Only empty or whitespace-only strings are replaced, e.g. a single space
                        // trims to empty and becomes 0, while 12 is left as it is; EskaZeit gets
                        // the same default below.
                        element.put("DeadLine", "0");
                    }
                    if ("".equals( element.get("EskaZeit").trim() ))
                    {
                        element.put("EskaZeit", "0");
                    }
                }

                // convert raw data to DBElements
                Json json = new Json();
                PriorityList list = json.fromJson(json.toJson(changedValueRaw), PriorityList.class);

                PriorityManager m = PriorityManager.getInstance();

                List<PriorityVO> all = m.getAll(false);
                List<Integer> ids = new ArrayList<>( all.stream().map( l -> l.getId() ).collect( Collectors.toList() ) );

                // save new and updated elements to the database
                for( PriorityVO c : list )
                {
                    PriorityVO old = m.get(c.getId());
                    try
                    {
                        // The cast makes this a removal by value, and the ID is struck off before
                        // add or update is tried.
                        ids.remove( (Integer) c.getId() );

                        if (old == null)
                        {
                            m.add(c);
                        }
                        else
                        {
                            m.update(c);
                        }

                        // Priority icons are stored with type number 2; a returned path triggers a
                        // second update that keeps timeout, deadline and deleted flag and swaps in
                        // the path.
                        String relativePath = TicketValueIconConfigProperty.storeIcons( serializedImageData, 2, c.getId(), c.getImageName() );
                        if (relativePath != null)
                        {
                            m.update( new PriorityVO( c.getId(), c.getDisplayValue(), c.getEscalationTimeout(), c.getDeadline(), relativePath, c.isDeleted() ) );
                        }
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate(settings, "DBError" ) );
                    }
                }

                // delete all  that are not included in the changedValues from the database
                ids.forEach( i -> {
                    try
                    {
                        PriorityVO p = m.get( i );
                        // Remaining priorities are rewritten with true where isDeleted sits in the
                        // update above.
                        m.update( new PriorityVO( p.getId(), p.getDisplayValue(), p.getEscalationTimeout(), p.getDeadline(), p.getImageName(), true ) );
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate(settings, "DBError" ) );
                    }
                } );

                return ConfigStructure.SaveState.SAVE;
            }

        }
        // NONE covers unknown keys and list keys whose changed value is missing.
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Treats the array as a translation key followed by its arguments: null or empty yields null,
     * one element translates the key alone, and {"k", "a", "b"} passes a and b as arguments for k.
     */
    private String translate( ConfigStructureSettings settings, String[] t )
    {
        if (t != null && t.length > 0)
        {
            if (t.length == 1)
            {
                return translate(settings, t[ 0 ]);
            }
            return translate(settings, t[ 0 ], (Object[]) Arrays.copyOfRange( t, 1, t.length ));
        }
        return null;
    }

    /**
     * Parses a stored threshold value; an empty value counts as 0.
     */
    private static double parseThreshold( String value )
    {
        // E.g. a single space gives 0 and "1.5" gives 1.5; text that is not a number makes
        // Double.valueOf throw NumberFormatException.
        return value.trim().isEmpty() ? 0 : Double.valueOf( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages,
            ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings )
    {
        // Dispatches on the page key: the location, classification and threshold categories plus
        // the location.new, classification.new, category.new and priority.new dialogs; each branch
        // only appends to messages and leaves conditions untouched.
        if( "location.new".equals(categoryKey) )
        {
            ConfigValidator configValidator = new ConfigValidator(messages, settings);
            // A new location needs a name of at most 255 characters; comment and address are
            // limited to 100 and 1000 characters.
            configValidator.checkNotEmpty( "GebBezeichnung" );
            configValidator.validateStringLength( "GebBezeichnung", 0, 255 );
            configValidator.validateStringLength( "Kommentar", 0, 100 );
            configValidator.validateStringLength( "Adresse", 0, 1000 );
        }
        else if( CATEGORY_LOCATIONS.equals(categoryKey) )
        {
            // convert raw data to LocationVO
            List<Map<String, String>> changedValueRaw = ( List<Map<String, String>> ) settings.getChangedValue( "Locations", List.class );
            if( changedValueRaw != null )
            {

                for( Map<String, String> element : changedValueRaw )
                {
                    element.remove( "hide" );
                }

                // convert raw data to DBElements
                Json json = new Json();
                LocationList list = json.fromJson(json.toJson(changedValueRaw), LocationList.class);

                // check no location name is multiple times configured
                Set<String> names = new HashSet<>();
                // Names are compared exactly, so differences in case or spacing pass; each repeat
                // after the first adds one message, e.g. A, B, A, A gives two messages naming A.
                for( LocationVO locationVO : list )
                {
                    String name = locationVO.getDisplayValue();
                    if( names.contains(name) )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate(settings, "nameAlreadyExists", name), "Locations" ) );
                    }
                    else
                    {
                        names.add( name );
                    }

                }
            }
        }
        else if( CATEGORY_CLASSIFICATIONS.equals(categoryKey) )
        {
            // convert raw data to ClassificationVO
            List<Map<String, String>> changedValueRaw = (List<Map<String, String>>) settings.getChangedValue( "Classifications", List.class);
            if( changedValueRaw != null )
            {
                // The returned image data is not used here; only the extraction itself runs before
                // the rows are converted.
                TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );

                for( Map<String, String> element : changedValueRaw )
                {
                    element.remove( "hide" );
                }

                // convert raw data to DBElements
                Json json = new Json();
                ClassificationList list = json.fromJson(json.toJson(changedValueRaw), ClassificationList.class);

                // check no classification name is multiple times configured
                Set<String> names = new HashSet<>();
                // The same exact-match duplicate rule as for locations, applied to classification
                // names.
                for( ClassificationVO classificationVO : list )
                {
                    String name = classificationVO.getDisplayValue();
                    if( names.contains(name) )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate(settings, "nameAlreadyExists", name), "Classifications" ) );
                    }
                    else
                    {
                        names.add( name );
                    }

                }
            }
        }
        else if( "classification.new".equals(categoryKey) )
        {
            // The name check is skipped only when the id setting is exactly "0"; any other id,
            // including a missing one, requires KlassenName.
            if(!"0".equals( settings.getValue( "id" ) ))
            {
                ConfigValidator validator = new ConfigValidator(messages, settings);
                validator.checkNotEmpty( "KlassenName" );
            }
        }
        else if( CATEGORY_SCHWELLWERTE.equals(categoryKey) )
        {
            ConfigValidator validator = new ConfigValidator(messages, settings);

            // deadline
            // one of the values maybe 0, so that means no value selected
            if( parseThreshold( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD ) ) != 0 ||
                        parseThreshold( settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD ) ) != 0 )
            {
                // The deadline pair is checked only when at least one value is non-zero. Red must
                // then lie from 0.25 to 1000 with unit "h", and yellow from red plus 0.25 to 1000;
                // e.g. red 2 makes 2.25 the smallest yellow, and an empty red makes it 0.25.
                validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD.getKey(), settings.getValue( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD ), 0.25d, 1000, "h" );

                double minForYellowDeadline = parseThreshold( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD ) ) + 0.25d;
                validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD.getKey(),
                                                   settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD ),
                                                   minForYellowDeadline, 1000, "h" );
            }

            // escalation
            // one of the values maybe 0, so that means no value selected
            if( parseThreshold( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD ) ) != 0 ||
                        parseThreshold( settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD ) ) != 0 )
            {
                // Escalation thresholds follow the same rule: checked only if one is non-zero, red
                // from 0.25 to 1000 and yellow at least red plus 0.25.
                validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD.getKey(), settings.getValue( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD ), 0.25d, 1000, "h" );

                double minForYellowEscalation = parseThreshold( settings.getValue( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD ) ) + 0.25d;
                validator.validateUnitNumberRange( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD.getKey(),
                                                   settings.getValue( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD ),
                                                   minForYellowEscalation, 1000, "h" );
            }
        }
        else if( "category.new".equals(categoryKey) )
        {
            ConfigValidator validator = new ConfigValidator(messages, settings);
            // Betreff must be 1 to 49 characters; the sender is validated as an email address only
            // when it is non-blank, so an empty absender passes.
            validator.validateStringLength( "Betreff", 1, 49 );
            String absender=settings.getValue("absender");
            if (absender!=null && !absender.trim().isEmpty())
            {
                validator.validateEmail(absender, "absender");
            }
        }
        else if( "priority.new".equals(categoryKey) )
        {
            ConfigValidator validator = new ConfigValidator(messages, settings);
            validator.checkNotEmpty( "PriBezeichnung" );
            validator.checkNotEmpty( "id" );

            // Range and uniqueness are checked only for a priority flagged as newly created, so an
            // existing priority's ID is not checked again.
            if("true".equals(settings.getValue( "isNewlyCreated" )))
            {
                String id = settings.getChangedValue( "id" );
                // The ID comes from the changed values, while allids is read with getValue and
                // parsed as a JSON list of ID strings; e.g. allids ["1","2"] with id 2 adds
                // priorityIDAlreadyExists.
                validator.validateNumberRange( "id", id, 0L, 1000000L );

                String allidsJson = settings.getValue( "allids" );

                List<String> allids = new Json().fromJson( allidsJson, List.class );

                Set<Integer> idSet = allids.stream().map( ( s ) -> Integer.valueOf( s ) ).collect( Collectors.toSet() );
                if (id != null && !id.trim().isEmpty())
                {
                    try
                    {
                        int idInt = Integer.parseInt( id );
                        if (idSet.contains( idInt ))
                        {
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate(settings, "priorityIDAlreadyExists" ), "id" ) );
                        }
                    }
                    catch( NumberFormatException ex )
                    {
                        // if the value is not valid, the correct error message is generated by validateNumberRange
                    }
                }
            }
        }
    }

    @Override
    @Nullable
    public List<LocalizedKey> getSelectValues( @Nonnull String key, String filter, ConfigStructureSettings settings )
    {
        // Choices come from the Categories value of the page, each keyed by its id and shown by
        // its path, sorted by path ignoring case. The category itself and every category whose
        // path starts with its own path plus a backslash are left out; with own path A\B, A\B\C is
        // removed but A\BC stays.
        if( "ParentID".equals(key) )
        {
            // get all categories.
            List<Map<String, String>> categories = (List<Map<String, String>>) new Json().fromJson( settings.getValue( "Categories" ), List.class );
            // get my own id. then get my own path.
            // filter all categories with starting path out of my path
            // display all the others in a list where i cannot choose myself or any other category with the previous coosen path as the parent.
            // this is to prevent endless loops.
            String myID = settings.getValue( "id" ) == null ? "" : settings.getValue( "id" );
            String myPath = categories.stream()
                                .filter( m -> myID.equals( m.get( "id" ) ) )
                                .map( m -> m.get( "path" ) )
                                .findFirst()
                                .orElse( "" );

            List<String> idsWithMeAsAncestor = categories.stream()
                                                     .filter( m -> m.get( "path" ) != null && m.get( "path" ).startsWith( myPath + "\\" ) )
                                                     .map( m -> m.get( "id" ) )
                                                     .collect( Collectors.toList() );

            List<LocalizedKey> result = categories.stream()
                                        .map( v -> {
                                            String id = v.get( "id" );
                                            // A missing id or path becomes an empty string so the
                                            // sort and filter below work on strings only.
                                            if( id == null )
                                            {
                                                id = "";
                                            }

                                            String path = v.get( "path" );
                                            if( path == null )
                                            {
                                                path = "";
                                            }

                                            return new LocalizedKey( id, path );
                                        } )
                                        .sorted( (o1, o2) -> o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() ) )
                                        .filter( l -> !l.getKey().equals( myID ) && !idsWithMeAsAncestor.contains( l.getKey() ) )
                                        .collect( Collectors.toList() );
            return result;
        }
        else if( "ResID".equals(key) )
        {
            // Resources are narrowed to names containing the filter text regardless of case and
            // sorted by name; the entry with key 0 for inheriting from the parent is then put
            // first, outside the filter.
            List<LocalizedKey> result = LocalizedKeyListFactory.getResources();
            result = result.stream()
                         .filter( k -> k.getDisplayName().toLowerCase().contains( filter.toLowerCase() ) )
                         .sorted( (o1, o2) -> o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() ) )
                         .collect( Collectors.toList() );
            result.add( 0, new LocalizedKey( "0", translate(settings, "category.inheritFromParent") ) );
            return result;
        }
        // Any other key gets the choices of the base provider.
        return super.getSelectValues( key, filter, settings);
    }
}
