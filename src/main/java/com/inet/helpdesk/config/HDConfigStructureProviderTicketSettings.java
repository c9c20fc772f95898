/*
 * Builds the ticket settings page of the configuration: one group, its categories, the property
 * groups of each category and the properties of each group, followed by per-category validation
 * and saving of changed values. Each add method switches on a key that the level above added, so
 * the string constants link groups, categories and property groups. Most values are read and saved
 * through ConfigStructureSettings. The SLA and default priority values go straight to the
 * tblOptionen table through the injected connection factory, and the status and action tables are
 * written through StatusManager and ActionManager. Client start option checkboxes all share one
 * integer setting, each checkbox owning one bit, and bits listed in
 * HDConfigStructureProvider.FLIPPED_BITS are inverted both when shown and when saved.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;

import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Config structure provider for the 'Ticket settings' page.
 *
 */
public class HDConfigStructureProviderTicketSettings extends AbstractStructureProvider
{

    /** Ticketsettings (Aktionen, Status, Freifeld, etc.) */
    public static final String GROUP_SETTINGS = "ticketsettings";

    /** Freifelder */
    private static final String CATEGORY_FREIFELDER = "helpdesk.main.freifelder";

    /** Freifelder */
    public static final String PROP_GROUP_FREIFELDER = CATEGORY_FREIFELDER + ".main";

    /** Ueberschrift */
    public static final String PROP_GROUP_FREIFELDER_TITLE_LABEL = "helpdesk.freifelder.title_label";

    /** Actions */
    public static final String PROP_GROUP_ACTIONS = "helpdesk.main.actions.main";

    /** Actions */
    public static final String PROP_GROUP_ACTIONS_TITLE_LABEL = "helpdesk.actions.title_label";

    /** Actions */
    private static final String CATEGORY_ACTIONS = "helpdesk.main.actions";

    /** Statuses */
    public static final String PROP_GROUP_STATUSES = "helpdesk.main.statuses.main";

    /** Statuses */
    public static final String PROP_GROUP_STATUSES_TITLE_LABEL = "helpdesk.statuses.title_label";

    /** Statuses */
    private static final String CATEGORY_STATUSES = "helpdesk.main.statuses";

    /** helpdesk.main.processing.main */
    public static final String PROP_GROUP_BEARBEITUNG_ALLGEMEIN = "helpdesk.main.processing.main";

    /** helpdesk.main.processing.enduser */
    public static final String PROP_GROUP_BEARBEITUNG_ENDUSER = "helpdesk.main.processing.enduser";

    /** client */
    private static final String CATEGORY_DESKTOP_CLIENT = "helpdesk.main.desktopclient";

    /** Bundle */
    public static final String PROP_GROUP_BUNDLE = "helpdesk.tickets.bundle";

    /** Bearbeitung */
    private static final String CATEGORY_BEARBEITUNG = "helpdesk.main.ticketbearbeitung";

    /** Priorities */
    public static final String PROP_GROUP_DEFAULT_VALUES_PRIORITY = "helpdesk.main.defaultvalues.prio";

    /** Ueberschrift */
    public static final String PROP_GROUP_DEFAULT_VALUES_TITLE_LABEL = "helpdesk.defaultvalues.title_label";

    /** Default values */
    private static final String CATEGORY_DEFAULT_VALUES = "helpdesk.main.defaultvalues";

    /** Default creation values of users and groups objects */
    private static final String PROP_GROUP_USERSANDGROUPS_DEFAULT = "helpdesk.usersandgroupsmanager.defaults";

    /** Desktop client */
    public static final String PROP_GROUP_CLIENT = "helpdesk.main.client.main";

    /** Enduser client */
    public static final String PROP_GROUP_CLIENT_ENDUSER = PROP_GROUP_CLIENT + ".enduser";

    /** Dispatcher client */
    public static final String PROP_GROUP_CLIENT_DISPATCHER = PROP_GROUP_CLIENT + ".dispatcher";

    /** Ressources */
    public static final String PROP_GROUP_CLIENT_RESOURCES = PROP_GROUP_CLIENT + ".resources";

    /**
     * Source of database connections for reading the priority defaults, saving the sla and defPrio
     * values and listing stored queries; each use opens and closes its own connection in a
     * try-with-resources block.
     */
    private ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory factory for the database connections
     */
    public HDConfigStructureProviderTicketSettings( ConnectionFactory connectionFactory )
    {
        // Stored as given with no null check, so a missing factory only shows up when one of the
        // database paths runs.
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Permission[] getRequiredPermissions()
    {
        // A new one-element array holding Permission.CONFIGURATION is built on every call.
        return new Permission[] {Permission.CONFIGURATION};
    }

    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings )
    {
        // Adds the single ticketsettings group; GROUP_SETTINGS is both the translation key for its
        // title and the only groupKey that addCategoriesTo reacts to.
        groups.add( new ConfigGroup( 126, GROUP_SETTINGS,
                translate( settings, GROUP_SETTINGS ) ) );
    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced,
            ConfigStructureSettings settings )
    {
        // Any other groupKey adds nothing, because the switch has no default branch.
        switch( groupKey )
        {
            case GROUP_SETTINGS :
                categories.add( new ConfigCategory( 132, CATEGORY_ACTIONS,
                        translate( settings, "Actions" ), "ticket.settings.actions" ) );
                categories.add( new ConfigCategory( 133, CATEGORY_STATUSES,
                        translate( settings, "Statuses" ), "ticket.settings.statuses" ) );
                categories.add( new ConfigCategory( 134, CATEGORY_DEFAULT_VALUES,
                        translate( settings, "DefaultValues" ), "ticket.settings.defaultvalues" ) );
                categories.add( new ConfigCategory( 135, CATEGORY_BEARBEITUNG,
                        translate( settings, "Bearbeitung" ), "ticket.settings.bearbeitung" ) );
                categories.add( new ConfigCategory( 136, CATEGORY_DESKTOP_CLIENT,
                        translate( settings, "DesktopClient" ), "ticket.settings.desktopclient" ) );
                // The Freifelder category is listed only in advanced mode, so its property groups
                // and the FREIFELDER table are reachable only there; the other five categories are
                // always added.
                if( advanced )
                {
                    categories.add( new ConfigCategory( 137, CATEGORY_FREIFELDER,
                            translate( settings, "FREIFELDER" ), "advanced.freifelder" ) );
                }
        }
    }

    @Override
    public URL getCategoryIcon( String categoryKey )
    {
        // Icons are looked up on the classpath; getResource gives null for a missing image, and
        // any exception is swallowed so an icon lookup never breaks the page.
        try
        {
            switch( categoryKey )
            {
                case CATEGORY_FREIFELDER :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/textfields_48.png" );
                case CATEGORY_ACTIONS :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/actions_48.png" );
                case CATEGORY_STATUSES :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/status_48.png" );
                case CATEGORY_DEFAULT_VALUES :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/default_48.png" );
                case CATEGORY_BEARBEITUNG :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/editing_48.png" );
                case CATEGORY_DESKTOP_CLIENT :
                    return getClass().getResource( "/com/inet/helpdesk/images/config/hd_client_48.png" );
            }
        }
        catch( Exception e )
        {
            // noop
        }
        // Reached for category keys outside the switch and after a swallowed exception, so such
        // categories get no icon.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, String categoryKey,
            boolean advanced, ConfigStructureSettings settings )
    {
        // Maps each category key from addCategoriesTo to its property groups; the keys added here
        // are exactly the propertyGroupKey values that addPropertiesTo switches on, and unknown
        // categories add nothing.
        switch( categoryKey )
        {
            case CATEGORY_ACTIONS :
                // Title-label groups get no translated caption; their one label property is added
                // by addPropertiesTo under the matching TITLE_LABEL key.
                configPropertyGroups.add( new ConfigPropertyGroup( 121,
                        PROP_GROUP_ACTIONS_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                        PROP_GROUP_ACTIONS ) );
                break;
            case CATEGORY_STATUSES :
                configPropertyGroups.add( new ConfigPropertyGroup( 121,
                        PROP_GROUP_STATUSES_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                        PROP_GROUP_STATUSES ) );
                break;
            case CATEGORY_DEFAULT_VALUES :
                configPropertyGroups.add( new ConfigPropertyGroup( 121,
                        PROP_GROUP_DEFAULT_VALUES_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                        PROP_GROUP_DEFAULT_VALUES_PRIORITY, translate( settings, "Priority" ) ) );
                // The defaults for new users and groups share the default-values category with the
                // priority group, and validate checks both under CATEGORY_DEFAULT_VALUES.
                configPropertyGroups.add( new ConfigPropertyGroup( 125,
                        PROP_GROUP_USERSANDGROUPS_DEFAULT, translate( settings, "helpdesk.tickets.defaults" ) ) );
                break;
            case CATEGORY_FREIFELDER :
                configPropertyGroups.add( new ConfigPropertyGroup( 121,
                        PROP_GROUP_FREIFELDER_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                        PROP_GROUP_FREIFELDER ) );
                break;
            case CATEGORY_BEARBEITUNG :
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                        PROP_GROUP_BEARBEITUNG_ALLGEMEIN, translate( settings, PROP_GROUP_BEARBEITUNG_ALLGEMEIN ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124,
                        PROP_GROUP_BEARBEITUNG_ENDUSER, translate( settings, PROP_GROUP_BEARBEITUNG_ENDUSER ) ) );
                configPropertyGroups.add(
                        new ConfigPropertyGroup( 125, PROP_GROUP_BUNDLE, translate( settings, PROP_GROUP_BUNDLE ) ) );
                // The client resources group is placed in the Bearbeitung category even though its
                // key is built from PROP_GROUP_CLIENT; its checkboxes write bits of the client
                // start option.
                configPropertyGroups.add( new ConfigPropertyGroup( 126,
                        PROP_GROUP_CLIENT_RESOURCES, translate( settings, "client_resources" ) ) );
                break;
            case CATEGORY_DESKTOP_CLIENT :
                configPropertyGroups.add( new ConfigPropertyGroup( 123,
                        PROP_GROUP_CLIENT ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 124,
                        PROP_GROUP_CLIENT_ENDUSER, translate( settings, "client_enduser" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 125,
                        PROP_GROUP_CLIENT_DISPATCHER, translate( settings, "client_dispatcher" ) ) );
                break;
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "specifying custom dictionary location only looks for custom.txt")
    @Override
    public void addPropertiesTo( Set<ConfigProperty> configProperties, String propertyGroupKey, boolean advanced,
            ConfigStructureSettings settings )
    {
        // Adds the properties of one property group; keys not matched by a case add nothing.
        switch( propertyGroupKey )
        {
            case PROP_GROUP_STATUSES :
                // The status list property receives the connection factory, the settings and a
                // translation callback; its edited rows come back through the "Statuses" branch of
                // save.
                configProperties.add( new StatusListConfigProperty( connectionFactory, settings, t -> translate( settings, t )  ) );
                break;
            case PROP_GROUP_STATUSES_TITLE_LABEL :
                addTo( configProperties, "statuses.title_label", "Label", settings );
                break;
            case PROP_GROUP_ACTIONS :
                // The action list property's rows are saved by the "Actions" branch of save and
                // checked by the CATEGORY_ACTIONS branch of validate.
                configProperties.add( new ActionListConfigProperty( settings, t ->translate( settings, t) ) );
                break;
            case PROP_GROUP_ACTIONS_TITLE_LABEL :
                addTo( configProperties, "actions.title_label", "Label", settings );
                break;
            case PROP_GROUP_DEFAULT_VALUES_PRIORITY :
            {
                List<LocalizedKey> options = new ArrayList<>();
                int slaSettings = 0;
                int defPrio = 0;

                // Only the first row of tblOptionen is read; when the table is empty or the query
                // fails, both values stay 0 and the error is only logged, so the page still
                // renders with option 0 preselected.
                try(Connection con = connectionFactory.getConnection();
                    Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery("SELECT PriID, PrioSelection FROM tblOptionen")){
                    if(rs.next()){
                        defPrio = rs.getInt("PriID");
                        slaSettings = rs.getInt("PrioSelection");
                    }
                } catch (SQLException sqlex){
                    HDLogger.error(sqlex);
                }

                // The keys 0, 1 and 2 are the integers that the "sla" branch of save parses and
                // writes back to PrioSelection.
                options.add(new LocalizedKey("0", translate( settings, "sla.standard" )));
                options.add(new LocalizedKey("1", translate( settings, "sla.location" )));
                options.add(new LocalizedKey("2", translate( settings, "sla.usergroup" )));

                configProperties.add(new SelectConfigProperty(10, "sla", "FixNumber", translate( settings, "sla.label" ),
                        slaSettings, null, options));

                // Priorities from getAll(true) are listed by id in descending order, e.g. ids 1, 2
                // and 5 appear as 5, 2, 1; each key is the id as a string, parsed again by the
                // "defPrio" branch of save.
                List<LocalizedKey> list = PriorityManager.getInstance().getAll(true).stream().sorted((o1, o2) -> Integer.compare(o2.getId(), o1.getId()))
                        .map(vo -> new LocalizedKey(""+vo.getId(), vo.getDisplayValue())).collect(Collectors.toList());

                configProperties.add(new SelectConfigProperty ( 11, "defPrio", "FixNumber", translate( settings, "defPrio.label" ), defPrio, null, list ));
                break;
            }
            case PROP_GROUP_DEFAULT_VALUES_TITLE_LABEL :
                addTo( configProperties, "defaultvalues.title_label", "Label", settings );
                break;
            case PROP_GROUP_USERSANDGROUPS_DEFAULT:
                // When the setting is absent, defaultUserLocation stays null and no location
                // counts as chosen; otherwise Integer.valueOf needs a decimal integer string.
                String defaultUserLocationValueString = settings.getValue( HDConfigKeys.DEFAULT_USER_LOCATION_ID.getKey() );
                Integer defaultUserLocation = defaultUserLocationValueString != null? Integer.valueOf( defaultUserLocationValueString ) : null;
                List<LocalizedKey> locationList = new ArrayList<>();
                List<LocationVO> locations = LocationManager.getInstance().getAll( false );
                boolean foundLocation = false;
                for(LocationVO locationVO : locations)
                {
                    // Deleted locations are left out of the options, while the loop also records
                    // whether the configured default is among the listed ones.
                    if(!locationVO.isDeleted())
                    {
                        locationList.add( new LocalizedKey( ""+locationVO.getId(), locationVO.getDisplayValue() ));
                        if( Integer.valueOf( locationVO.getId() ).equals( defaultUserLocation ) )
                        {
                            foundLocation = true;
                        }
                    }
                }
                // If the configured default was not listed, e.g. location 7 after it was deleted,
                // it is fetched by id and appended so the select can still show the current value;
                // a null result from get leaves the list as is.
                if( !foundLocation && defaultUserLocation != null )
                {
                    LocationVO deletedButChosen = LocationManager.getInstance().get( defaultUserLocation );
                    if( deletedButChosen != null )
                        locationList.add( new LocalizedKey( ""+deletedButChosen.getId(), deletedButChosen.getDisplayValue() ) );
                }
                addSelectTo( configProperties, HDConfigKeys.DEFAULT_USER_LOCATION_ID, settings, locationList );

                List<LocalizedKey> itilList = new ArrayList<>();
                List<ItilVO> itils = ItilManager.getInstance().getAll( true );
                // Non-master ITIL types sort before master types, and each block is ordered by
                // display value, e.g. slave B, master C, slave A becomes slave A, slave B, master
                // C.
                itils.sort( (a,b) ->
                {
                    if(a.isMasterType() && !b.isMasterType())
                        return 1;
                    if(b.isMasterType() && !a.isMasterType())
                        return -1;
                    return a.getDisplayValue().compareTo( b.getDisplayValue() );
                }  );
                String defaultItilStr = settings.getValue( HDConfigKeys.DEFAULT_TICKET_ITIL_ID.getKey() );
                Integer defaultItil = defaultItilStr != null? Integer.valueOf( defaultItilStr ) : null;
                boolean foundItil = false;
                for(ItilVO itilVO : itils)
                {
                    // Each label is the translated master or slave prefix, then " - ", then the
                    // display value; the option key is the ITIL id as a string.
                    String displayName = "";
                    if( itilVO.isMasterType() )
                    {
                        displayName += translate( settings, "default.ticket.itil.master" );
                    }
                    else
                    {
                        displayName += translate( settings, "default.ticket.itil.slave" );
                    }
                    displayName += " - " + itilVO.getDisplayValue();
                    itilList.add( new LocalizedKey( ""+itilVO.getId(), displayName ));
                    if( Integer.valueOf( itilVO.getId() ).equals( defaultItil ) )
                    {
                        foundItil = true;
                    }
                }
                // Same fallback as for locations: a configured ITIL id missing from getAll(true)
                // is fetched by id and appended with the same label format.
                if( !foundItil && defaultItil != null )
                {
                    String displayName = "";
                    ItilVO deletedButChosen = ItilManager.getInstance().get( defaultItil );
                    if( deletedButChosen != null )
                    {
                        if( deletedButChosen.isMasterType() )
                        {
                            displayName += translate( settings, "default.ticket.itil.master" );
                        }
                        else
                        {
                            displayName += translate( settings, "default.ticket.itil.slave" );
                        }
                        displayName += " - " + deletedButChosen.getDisplayValue();
                        itilList.add( new LocalizedKey( ""+deletedButChosen.getId(), displayName ));
                    }
                }
                addSelectTo( configProperties, HDConfigKeys.DEFAULT_TICKET_ITIL_ID, settings, itilList );

                List<UnitConfigProperty.Unit> units = new ArrayList<>();
                // Each unit pairs a factor with a label; days use factor 1 and weeks 1/7, so 14
                // days correspond to 2 weeks. One list serves all three time settings, which
                // validate checks in whole days.
                units.add( new UnitConfigProperty.Unit( 1, translate( settings, "default.ticket.reactivation.days" ) ) );
                units.add( new UnitConfigProperty.Unit( 1d / 7d, translate( settings, "default.ticket.reactivation.weeks" ) ) );
                addUnitTo( configProperties, HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME, settings, units );
                addUnitTo( configProperties, HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME, settings, units );
                addUnitTo( configProperties, HDConfigKeys.DEFAULT_RESUBMISSION_TIME, settings, units );

                addTo( configProperties, HDConfigKeys.DEFAULT_TICKET_FONT_NAME, "SelectEdit", settings, HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault() );
                List<UnitConfigProperty.Unit> fontUnits = new ArrayList<>();
                // The pixel factor 4/3 follows from 1 pt being 4/3 px, so 12 points correspond to
                // 16 pixels; points use factor 1.
                fontUnits.add( new UnitConfigProperty.Unit( 4d / 3d, translate( settings, "default.ticket.font.size.pixel" ) ) );
                fontUnits.add( new UnitConfigProperty.Unit( 1, translate( settings, "default.ticket.font.size.points" ) ) );
                addUnitTo( configProperties, HDConfigKeys.DEFAULT_TICKET_FONT_SIZE, settings, fontUnits );

                addBooleanTo( configProperties, HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP, settings );

                // The start ticket id is a FixNumber field, and validate limits it to 0..100000.
                addTo( configProperties, HDConfigKeys.TICKET_START_TICKET_ID, "FixNumber", settings );
                break;
            case PROP_GROUP_BEARBEITUNG_ALLGEMEIN :
                // The user access filter offers three numeric modes, 0, 1 and 2, with translated
                // labels; the current value is read from the settings.
                addSelectTo( configProperties, HDConfigKeys.USER_ACCESS_FILTER.getKey(), settings.getValue(HDConfigKeys.USER_ACCESS_FILTER), "FixNumber", settings, new ArrayList<LocalizedKey>() {
                    {
                        add(new LocalizedKey("0", translate( settings, "AlleBenutzersichtbar" )));
                        add(new LocalizedKey("1", translate( settings, "NurBenutzerausdereigenenOrtKundenBezeichnungsichtbar" )));
                        add(new LocalizedKey("2", translate( settings, "NurBenutzerausdenBenutzergruppendesSupportersSupervisors" )));
                    }
                });
                break;
            case PROP_GROUP_BEARBEITUNG_ENDUSER :
                // The table offers a single action, an add-row button with a translated caption.
                ConfigAction[] emailResourceActions = new ConfigAction[] { //
                        new ConfigAction( translate( settings, "client.enduser.fields.add" ) ) };

                String key = HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS.getKey();
                // Rows come from the stored JSON list of field names, one single-cell row per
                // name; the columns come from getConfigPropertiesFor, both keyed by the same
                // ConfigKey.
                List<String[]> rows = getValuesFor( HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS, settings );
                ConfigProperty[] columns = getConfigPropertiesFor( HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS, settings );
                String label = translate( settings.getLocale(), key );
                // Columns split 100 equally by integer division: the single column from
                // getConfigPropertiesFor gets 100, and three columns would get 33 each.
                int[] columnSizes = new int[columns.length];
                for( int i = 0; i < columnSizes.length; i++ )
                {
                    columnSizes[i] = 100 / columnSizes.length;
                }

                // Using configProperties.size() * 100 as order places the table after the
                // properties already in the set; the rows are sortable so the field order can be
                // changed.
                final TableConfigProperty endUserVisibleCOlumnsProp = new TableConfigProperty(
                        configProperties.size() * 100, key, "SimpleText", label,
                        null, rows, columns, columnSizes, emailResourceActions, null );
                endUserVisibleCOlumnsProp.setSortable(true);
                configProperties.add( endUserVisibleCOlumnsProp );
                break;
            case PROP_GROUP_BUNDLE :
                // The stored value is passed through String.valueOf so it can be compared with the
                // enum-name keys from getBundleBehaviorChoices.
                addSelectTo( configProperties, HDConfigKeys.BUNDLE_BEHAVIOR.getKey(),
                        String.valueOf( settings.getValue( HDConfigKeys.BUNDLE_BEHAVIOR ) ),
                        "SimpleText", settings, getBundleBehaviorChoices( settings ) );
                break;
            case PROP_GROUP_CLIENT :

                // The stored dictionary location may be relative; relative values are resolved to
                // a subdirectory of AppData before the directory property receives the absolute
                // path, the AppData base path and the raw stored value.
                Path path = Paths.get( settings.getValue( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey() ) );
                if( !path.isAbsolute() )
                {
                    // Always look relative to the AppData folder
                    path = AppDataLocation.getSubDirectory( path.toString() );
                }
                addDirectoryTo( configProperties, HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey(), settings,
                        path.toAbsolutePath().toString(), AppDataLocation.getBaseLocationPath().toString(),
                        settings.getValue( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey() ) );

                // Tree key options are the fixed column list from getClientTreeKeyColumnValues,
                // labelled in the language of the settings' locale.
                List<LocalizedKey> options = getClientTreeKeyColumnValues( settings.getLocale().getLanguage() );
                addSelectTo( configProperties, HDConfigKeys.CLIENT_TREE_CONFIG.getKey(),
                        settings.getValue( HDConfigKeys.CLIENT_TREE_CONFIG ), "SimpleText", settings,
                        options );

                // The splash file chooser gets the absolute AppData base both as start and as base
                // directory, while validate resolves a relative splash path against the client
                // image directory instead.
                String baseDir = AppDataLocation.getBaseLocationPath().toAbsolutePath().toString();

                addFileTo( configProperties, HDConfigKeys.SPLASH_FILE, settings, baseDir, baseDir, null );
                // The maximum heap size field appears only in advanced mode, with a translated
                // text as extra argument; validate accepts it blank or within 0..4096.
                if( advanced )
                {
                    addTo( configProperties, HDConfigKeys.CLIENT_MAX_HEAP_SIZE, settings,
                            translate( settings, "AutomatischVergeben" ) );
                }
                // The theme options use fixed keys and untranslated labels.
                addSelectTo( configProperties, HDConfigKeys.THEME.getKey(),
                        settings.getValue( HDConfigKeys.THEME ), "SimpleText", settings,
                        new ArrayList<LocalizedKey>()
                        {
                            {
                                add(new LocalizedKey("", "Default"));
                                add(new LocalizedKey("InetPorkRed", "Pork Red"));
                                add(new LocalizedKey("InetQuicksilver", "Quicksilver"));
                                add(new LocalizedKey("InetGrayBlue", "Gray Blue"));
                                add(new LocalizedKey("InetBeige", "Beige"));
                            }
                });
                break;
            case PROP_GROUP_CLIENT_RESOURCES :
                // Each call adds one checkbox for one bit of the shared CLIENT_START_OPTION
                // integer; 65536 is 1<<16 and 1<<29 is 536870912. The calls go through the
                // overridden addBitMaskTo, which decides whether the bit is shown inverted.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 32 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 128 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 256 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 65536 );

                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 1<<29 );

                // When the effort-time setting has never been stored, its value is derived from
                // bit 1<<23 (8388608) of the start options: bit clear gives "1", bit set gives
                // "0". For example, start options 8388609 have the bit set and yield "0".
                String value = settings.getValue(HDConfigKeys.CLIENT_EFFORTTIME_CONFIG);
                if(value == null){
                    String clientOptions = settings.getValue( HDConfigKeys.CLIENT_START_OPTION );
                    try {
                        int vInteger = Integer.parseInt(clientOptions);
                        String clientOptionValue = String.valueOf( (vInteger & (1 << 23)) == (1 << 23) );
                        if(clientOptionValue.equalsIgnoreCase( Boolean.FALSE.toString() )){
                            value = "1";
                        } else {
                            value = "0";
                        }
                    } catch (NumberFormatException exc){
                        // A start option value that cannot be parsed, including null since
                        // Integer.parseInt throws NumberFormatException for it, is logged and
                        // falls back to "0".
                        LogManager.getConfigLogger().error( exc );
                        value = "0";
                    }
                }

                // Three modes keyed 0, 1 and 2 with the mandatory, optional and hidden labels; the
                // chosen key is stored as a FixNumber.
                addSelectTo(configProperties, HDConfigKeys.CLIENT_EFFORTTIME_CONFIG.getKey(), value, "FixNumber", settings,
                        new ArrayList<LocalizedKey>()
                        {
                            {
                                add(new LocalizedKey("0", translate( settings, "efforttime.mandatory" )));
                                add(new LocalizedKey("1", translate( settings, "efforttime.optional" )));
                                add(new LocalizedKey("2", translate( settings, "efforttime.hidden" )));
                            }
                        });

                break;
            case PROP_GROUP_CLIENT_ENDUSER :
                // End-user checkboxes cover bits 64, 131072 (1<<17) and 262144 (1<<18) of the same
                // start option integer.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 64 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 131072 );
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 262144 );

                String baselocation = AppDataLocation.getBaseLocationPath().toAbsolutePath().toString();
                // The request condition file chooser is based on the AppData base location, which
                // is also where validate resolves a relative entry.
                addFileTo( configProperties, HDConfigKeys.REQUEST_CONDITION_FILE, settings, baselocation, baselocation, null );
                addTo( configProperties, HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER, settings );
                break;
            case PROP_GROUP_CLIENT_DISPATCHER :
                // 1<<15 is 32768, the only checkbox in the dispatcher group.
                addBitMaskTo( configProperties, HDConfigKeys.CLIENT_START_OPTION, settings, 1 << 15 );
                break;
            case PROP_GROUP_FREIFELDER :
                ConfigAction[] freifelderActions = new ConfigAction[] { //
                        new ConfigAction( translate( settings, "freifelder.add" ) ) };
                // Queries and databases are loaded again on each call; getAllQueries reads
                // tblQueries every time.
                List<LocalizedKey> queries = getAllQueries();
                List<LocalizedKey> databases = getAllDatabases( settings );
                // Four column editors, all with order 123; new rows default to auftrag1, the first
                // database, the first query and type Single, and to null when there is no database
                // or query.
                ConfigProperty[] freifelderConfigProperties = new ConfigProperty[] { //
                        new SelectConfigProperty( 123, "Freifeld", "SimpleText",
                                translate( settings, "FreifeldLabel" ), getFirstFreeFreiFeld(),
                                translate( settings, "FreifeldTooltip" ), getFreiFeldColumnValues( settings.getLocale().getLanguage() ) ),
                        new SelectConfigProperty( 123, "Database", "SimpleText",
                                translate( settings, "DatabaseLabel" ), databases.size() > 0 ? databases.get( 0 ).getKey() : null,
                                translate( settings, "DatabaseTooltip" ), databases),
                        new SelectConfigProperty( 123, "Query", "SimpleText",
                                translate( settings, "QueryLabel" ), queries.size() > 0 ? queries.get( 0 ).getKey() : null,
                                translate( settings, "QueryTooltip" ), queries),
                        new SelectConfigProperty( 123, "Freifeldtyp", "SimpleText",
                                translate( settings, "FreifeldtypLabel" ), FreifeldType.Single.name(),
                                translate( settings, "FreifeldtypTooltip" ), new ArrayList<LocalizedKey>() {{
                                    // One option per FreifeldType constant, keyed by its name and
                                    // labelled with the translation of "freifeld_" plus that name.
                                    for( FreifeldType f : FreifeldType.values() )
                                    {
                                        add( new LocalizedKey( f.name(), translate( settings, "freifeld_" + f.name() ) )  );
                                    }
                                }} )};

                List<String[]> freifelderValues = new ArrayList<>();
                // Pending edits take precedence over the stored JSON, so the table redraws the
                // rows not yet saved; each row holds field, database, query name and type.
                String[][] changedValues = settings.getChangedValue( HDConfigKeys.FREIFELDER, String[][].class );
                if(changedValues != null)
                {
                    freifelderValues = Arrays.asList( changedValues );
                }
                else
                {
                    String jsonValue = settings.getValue( HDConfigKeys.FREIFELDER );
                    // The stored JSON is flattened into rows in the same four-column order that
                    // getFreifeldSettingsFromStringArrayArrayJson reads back in save and validate.
                    FreifeldSettingList list = new Json().fromJson( jsonValue, FreifeldSettingList.class );
                    Iterator<FreifeldSetting> it = list.iterator();
                    while(it.hasNext())
                    {
                        FreifeldSetting setting = it.next();
                        freifelderValues.add( new String [] {setting.getFreifeld().name(), setting.getDatabase(), setting.getQueryName(), setting.getFreifeldType().name()} );
                    }
                }

                // Column widths 20, 20, 20 and 40 add up to 100; the table is added without a
                // label.
                configProperties.add(
                        new TableConfigProperty( configProperties.size() * 100, HDConfigKeys.FREIFELDER.getKey(), "",
                                null, null, freifelderValues, freifelderConfigProperties, new int[] {20,20,20,40}, freifelderActions, null ) );
                break;
        }
    }

    @Override
    protected void addBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties,
            @Nonnull ConfigKey configKey, @Nonnull ConfigStructureSettings settings, int bitMask )
    {
        // Bits contained in FLIPPED_BITS get the inverted checkbox; save inverts the same bits
        // again, so both places must consult the same list.
        if( Arrays.asList( HDConfigStructureProvider.FLIPPED_BITS ).contains( bitMask ) )
        {
            addFlippedBitMaskTo( configProperties, configKey, settings, bitMask );
        }
        else
        {
            super.addBitMaskTo( configProperties, configKey, settings, bitMask );
        }
    }

    private List<LocalizedKey> getBundleBehaviorChoices( ConfigStructureSettings settings )
    {
        // Keys are BundleBehavior constant names, in the order same location, same owner, same
        // email domain, always allow.
        return new ArrayList<LocalizedKey>()
        {
            {
                add(new LocalizedKey(BundleBehavior.sameLocationOnly.name(), translate( settings, "tickets.bundle.samelocationonly" )));
                add(new LocalizedKey(BundleBehavior.sameOwnerOnly.name(), translate( settings, "tickets.bundle.sameowneronly" )));
                add(new LocalizedKey(BundleBehavior.sameEmailDomainOnly.name(), translate( settings, "tickets.bundle.samedomainonly" )));
                add(new LocalizedKey(BundleBehavior.alwaysAllow.name(), translate( settings, "tickets.bundle.alwaysAllow" )));
            }
        };
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "relative locations set by the admin are always based on app data folder")
    @Override
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages,
            ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings )
    {
        // The validator appends to the passed message list for whichever category branch runs;
        // category keys not matched below add no messages.
        ConfigValidator validator = new ConfigValidator( messages, settings );
        if( CATEGORY_FREIFELDER.equals( categoryKey ) )
        {
            // Pending table rows are checked when present, otherwise the stored JSON, so
            // duplicates are caught whichever source holds the list.
            String[][] changedValue = settings.getChangedValue( HDConfigKeys.FREIFELDER, String[][].class );
            FreifeldSettingList list;
            if(changedValue != null)
            {
                list = getFreifeldSettingsFromStringArrayArrayJson( changedValue );
            }
            else
            {
                list = new Json().fromJson( settings.getValue( HDConfigKeys.FREIFELDER ), FreifeldSettingList.class );
            }

            // Every setting is compared with every other by reference and by field, so a field
            // used twice, e.g. auftrag1 in rows 1 and 3, adds one message and returns without the
            // restart check.
            for( FreifeldSetting s : list )
            {
                for( FreifeldSetting s2 : list )
                {
                    if( s != s2 && s.getFreifeld().equals( s2.getFreifeld() ) )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                translate( settings, "NichtmehralseinmaldasgleicheFreifeldbitte" ),
                                HDConfigKeys.FREIFELDER.getKey() ) );
                        return;
                    }
                }
            }
            // Only a list without duplicate fields reaches the restart check for FREIFELDER.
            validator.checkNeedRestart( HDConfigKeys.FREIFELDER );
        }
        else if( CATEGORY_DESKTOP_CLIENT.equals( categoryKey ) )
        {
            String dir = settings.getValue( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION );
            try
            {
                // Paths.get throws InvalidPathException for malformed strings; that is caught
                // below and reported on the dictionary key instead of failing validation.
                Path dirPath = Paths.get( dir );
                if( dir != null && !dirPath.isAbsolute() )
                {
                    // Always look relative to the AppData folder
                    dir = AppDataLocation.getSubDirectory( dir ).toAbsolutePath().toString();
                }
                validator.checkDirectoryExists( HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey(), dir );
            }
            catch( InvalidPathException exc )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, exc.getMessage(),
                        HDConfigKeys.CUSTOM_DICTIONARY_LOCATION ) );
            }

            String splashFile = settings.getValue( HDConfigKeys.SPLASH_FILE );
            // A blank splash entry skips the file check; a relative entry is resolved against the
            // client image directory of AppData, not the AppData base.
            if( splashFile.trim().length() > 0 )
            {
                try
                {
                    Path path = Paths.get( splashFile );
                    if( !path.isAbsolute() )
                    {
                        // Always look relative to the image folder of the AppData
                        path = AppDataLocation.getClientImageDirectoryPath().resolve( path );
                    }
                    validator.checkFileExists( path.toAbsolutePath().toString(), HDConfigKeys.SPLASH_FILE.getKey() );
                }
                catch( InvalidPathException exc )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, exc.getMessage(),
                            HDConfigKeys.SPLASH_FILE ) );
                }
            }
            String requestConditionFile = settings.getValue( HDConfigKeys.REQUEST_CONDITION_FILE );
            // A null or blank request condition file is accepted without a check; a relative entry
            // resolves against the AppData base.
            if( requestConditionFile != null && requestConditionFile.trim().length() > 0 )
            {
                try
                {
                    Path path = Paths.get( requestConditionFile );
                    if( !path.isAbsolute() )
                    {
                        // Always look relative to the AppData folder
                        path = AppDataLocation.getBaseLocationPath().resolve( path );
                    }
                    validator.checkFileExists( path.toAbsolutePath().toString(),
                            HDConfigKeys.REQUEST_CONDITION_FILE.getKey() );
                }
                catch( InvalidPathException exc )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, exc.getMessage(),
                            HDConfigKeys.REQUEST_CONDITION_FILE ) );
                }
            }

            String maxHeapSize = settings.getValue( HDConfigKeys.CLIENT_MAX_HEAP_SIZE );
            // A blank heap size passes; only a non-blank value is checked against 0..4096.
            if(maxHeapSize != null && maxHeapSize.trim().length() > 0)
            {
                // between 0 and 4096 or empty
                validator.validateNumberRange( HDConfigKeys.CLIENT_MAX_HEAP_SIZE, 0, 4096 );
            }
        }
        else if( CATEGORY_DEFAULT_VALUES.equals( categoryKey ) )
        {
            // Reactivation time may be 0 days, while close mail and resubmission need at least 1;
            // all three are whole numbers of at most 1000 days.
            validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME, 0, 1000, "d" );
            validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME, 1, 1000, "d" );
            validator.validateUnitNumberRangeWholeNumbers( HDConfigKeys.DEFAULT_RESUBMISSION_TIME, 1, 1000, "d" );

            // Only a changed id list is checked; after blank entries are dropped, an empty list is
            // reported as invalid.
            String idList = settings.getChangedValue( HDConfigKeys.TICKET_ID_DEF_LIST.getKey() );
            if( idList != null )
            {
                TicketIdDefList idDefList = getTicketIdDefListFromValue( idList );
                if( idDefList.size() == 0 )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                            translate( settings, "AtLeastOneIdRequired" ), HDConfigKeys.TICKET_ID_DEF_LIST ) );
                }
            }

            // The start ticket id is always checked against 0..100000 in this category, whether or
            // not it changed.
            validator.validateNumberRange( HDConfigKeys.TICKET_START_TICKET_ID, 0, 100000 );

        }
        else if( "action.new".equals( categoryKey ) )
        {
            // A blank lump sum is checked as "0", so leaving it empty passes the 0..Long.MAX_VALUE
            // range check.
            String aktPauschale = settings.getChangedValue( "AktPauschale" );
            if( aktPauschale == null || aktPauschale.isEmpty() )
            {
                aktPauschale = "0";
            }
            validator.validateNumberRange( "AktPauschale", aktPauschale, (long)0, Long.MAX_VALUE );

        }
        else if( "status.new".equals( categoryKey ) )
        {
            validator.checkNotEmpty( "StatusBezeichnung" );
            // The id checks run only for newly created statuses, marked by the string "true" in
            // isNewlyCreated.
            if( "true".equals( settings.getValue( "isNewlyCreated" ) ) )
            {
                String id = settings.getChangedValue( "id" );
                // The range allows negatives so the separate check below can give its own message;
                // ids above 1000000 fail here.
                validator.validateNumberRange( "id", id , Integer.MIN_VALUE, 1000000 );

                try {
                    // A negative id such as -3 gets the not-negative message in addition to any
                    // range result.
                    if( Integer.valueOf( id ) < 0 )
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                translate( settings, "customStatusIDMustNotBeNegative" ), "id" ) );
                } catch (NumberFormatException e) {
                    // not a number, already reported by the range check
                }

                // allids holds the existing status ids as JSON strings; they are parsed into a set
                // so that, e.g., new id "5" is flagged when status 5 exists.
                String allidsJson = settings.getValue( "allids" );
                List<String> allids = new Json().fromJson( allidsJson, List.class );
                Set<Integer> idSet = allids.stream().map( str -> Integer.valueOf( str ) ).collect( Collectors.toSet() );
                if( id != null && !id.trim().isEmpty() )
                {
                    try {
                        int idInt = Integer.parseInt( id );
                        if( idSet.contains( idInt ) )
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "statusIDAlreadyExists" ), "id" ) );
                    } catch (NumberFormatException e) {
                        // not a number, already reported by the range check
                    }
                }
            }

        }
        else if( CATEGORY_ACTIONS.equals( categoryKey ) )
        {
            // Compares the existing actions, deleted ones included, against the submitted rows by
            // id.
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Actions", List.class );
            if( changedValueRaw != null )
            {
                List<ActionVO> oldList = ActionManager.getInstance().getAll( true );
                for( ActionVO actionVO : oldList )
                {
                    // An existing action whose id no longer appears among the submitted rows
                    // triggers one restart request, and validation stops there.
                    boolean anyMatch = changedValueRaw.stream().anyMatch( map -> Integer.valueOf( map.get( "id" ) ).intValue() == actionVO.getId() );

                    if( !anyMatch )
                    {
                        validator.checkNeedRestart( HDConfigKeys.ADDON_CONFIGS, "old", "new" );
                        return;
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Keys made of the start option key, a dot and a decimal bit, e.g. the key followed by
        // ".32", set or clear that one bit of the shared integer, which is then stored under the
        // plain key.
        if( key.startsWith( HDConfigKeys.CLIENT_START_OPTION.getKey() + "." ) )
        {
            String bitmask = key.substring( (HDConfigKeys.CLIENT_START_OPTION.getKey() + ".").length() );
            key = HDConfigKeys.CLIENT_START_OPTION.getKey();

            // update the bitmask
            boolean booleanValue = Boolean.valueOf( value );

            // The suffix is the bit value itself, not a bit position.
            int toOrToValue = Integer.parseInt( bitmask );
            // Flipped bits are inverted so that a checked box clears the bit, mirroring
            // addFlippedBitMaskTo.
            if( Arrays.asList( HDConfigStructureProvider.FLIPPED_BITS ).contains( toOrToValue ) )
            {
                booleanValue = !booleanValue;
            }

            Integer currValue = null;
            try
            {
                // The current value, including bits already saved in this round, is the base so
                // each checkbox save builds on the previous ones.
                currValue = Integer.valueOf( settings.getValue( HDConfigKeys.CLIENT_START_OPTION ) );
            }
            catch( NumberFormatException exc )
            {
                // An unparseable current value falls back to the key's default.
                currValue = Integer.valueOf( HDConfigKeys.CLIENT_START_OPTION.getDefault() );
            }
            if( booleanValue )
            {
                // Setting ORs the bit in; clearing subtracts it only when it is set, e.g. 33 with
                // bit 32 becomes 1 while 1 stays 1, since subtracting unconditionally would turn 1
                // into -31.
                value = String.valueOf( currValue.intValue() | toOrToValue );
            }
            else
            {
                if( (currValue.intValue() & toOrToValue) == toOrToValue )
                {
                    value = String.valueOf( currValue.intValue() - toOrToValue );
                }
                else
                {
                    value = String.valueOf( currValue.intValue() );
                }
            }
            settings.save( key, value );
            return ConfigStructure.SaveState.SAVE;

        }
        else if( key.equals( HDConfigKeys.FREIFELDER.getKey() ) )
        {
            // Rows are parsed from the submitted JSON and rebuilt as settings; an unknown field or
            // type name makes Enum.valueOf throw IllegalArgumentException.
            String[][] rows = new Json().fromJson( value, String[][].class );
            FreifeldSettingList list = getFreifeldSettingsFromStringArrayArrayJson( rows );
            settings.save( key, list.toString() );
            return ConfigStructure.SaveState.SAVE;
        }
        else if( key.equals( "Statuses" ) )
        {
            // The passed value is not used; rows come from the changed value in settings, and a
            // null there falls through to NONE.
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Statuses", List.class );
            if( changedValueRaw != null )
            {
                // Image data is extracted before the helper keys are removed from the rows.
                List<String> serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );
                for( Map<String, String>  element : changedValueRaw )
                {
                    // These UI helper keys are stripped before the JSON round trip, so they don't
                    // reach the StatusList conversion.
                    element.remove( "hide" );
                    element.remove( "allids" );
                    element.remove( "isNewlyCreated" );
                }
                Json json = new Json();
                StatusList list = json.fromJson( json.toJson( changedValueRaw ), StatusList.class );

                StatusManager m = StatusManager.getInstance();
                List<StatusVO> all = m.getAll( false );
                // ids starts with every status from getAll(false); each submitted id is removed,
                // and whatever remains afterwards is marked deleted.
                List<Integer> ids = new ArrayList<>( all.stream().map( FieldVO::getId ).collect( Collectors.toList() ) );
                for( StatusVO c : list )
                {
                    // An id unknown to the manager is added, a known one is updated.
                    StatusVO old = m.get( c.getId() );
                    try
                    {
                        ids.remove( Integer.valueOf( c.getId() ) );
                        if( old == null )
                        {
                            m.add( c );
                        }
                        else
                        {
                            m.update( c );
                        }
                        // When storeIcons returns a path, the status is written again with that
                        // path as its image name.
                        String relativePath = TicketValueIconConfigProperty.storeIcons( serializedImageData, 0, c.getId(), c.getImageName() );
                        if( relativePath != null )
                        {
                            m.update( new StatusVO( c.getId(), c.getDisplayValue(), relativePath, c.isDeleted(), c.isInternal() ) );
                        }
                    }
                    catch( SQLException e )
                    {
                        // On a database error the id is put back into ids and the save aborts with
                        // the translated DBError message.
                        ids.add( Integer.valueOf( c.getId() ) );
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }
                }
                // Statuses left in ids, i.e. absent from the submission, are rewritten with
                // deleted set to true and their other fields kept.
                ids.forEach( i -> {
                    try
                    {
                        StatusVO p = m.get( i );
                        m.update( new StatusVO( p.getId(), p.getDisplayValue(), p.getImageName(), true, p.isInternal() ) );
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }
                } );

                return ConfigStructure.SaveState.SAVE;
            }
        }
        else if( key.equals( "Actions" ) )
        {
            // Same add, update and mark-deleted scheme as for statuses, with other UI helper keys
            // removed and no icon handling.
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Actions", List.class );
            if( changedValueRaw != null )
            {
                // get the edited data
                for( Map<String, String>  element : changedValueRaw )
                {
                    element.remove( "IsDefault" );
                    element.remove( "hide" );
                    element.remove( "isNewlyCreated" );
                    element.remove( "textRequired" );
                }
                Json json = new Json();
                ActionList list = json.fromJson( json.toJson( changedValueRaw ), ActionList.class );

                // update the list
                ActionManager m = ActionManager.getInstance();
                List<ActionVO> all = m.getAll( false );
                List<Integer> ids = new ArrayList<>( all.stream().map( FieldVO::getId ).collect( Collectors.toList() ) );
                for( ActionVO c : list )
                {
                    ActionVO old = m.get( c.getId() );
                    try
                    {
                        ids.remove( Integer.valueOf( c.getId() ) );
                        if( old == null )
                        {
                            m.add( c );
                        }
                        else
                        {
                            m.update( c );
                        }
                    }
                    catch( SQLException e )
                    {
                        ids.add( Integer.valueOf( c.getId() ) );
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }
                }
                ids.forEach( i ->
                {
                    try
                    {
                        ActionVO actionVO = m.get( i );
                        // Only actions not already deleted are rewritten, copying every field and
                        // setting deleted to true.
                        if( !actionVO.isDeleted() )
                        {
                            m.update( new ActionVO( actionVO.getId(), actionVO.getDisplayValue(),
                                    actionVO.getStatusID(), actionVO.isInternal(), actionVO.getBillingType(),
                                    actionVO.getLumpSumType(), actionVO.getFixedCharge(), true, actionVO.getSpecial(), actionVO.isHidden() ) );
                        }
                    }
                    catch( SQLException e )
                    {
                        HDLogger.error( e );
                        throw new ClientMessageException( translate( settings, "DBError" ) );
                    }

                } );

                return ConfigStructure.SaveState.SAVE;
            }
        }
        else if( "sla".equals( key ))
        {
            try
            {
                // A non-numeric value is only logged; the branch still ends in NONE since it
                // writes to the table, not through settings.save.
                Integer newSla = Integer.valueOf(value);

                // The UPDATE has no WHERE clause and sets PrioSelection in every row of
                // tblOptionen; the default value manager is reinitialised only when its cached SLA
                // setting differs from the new one.
                try(Connection con = connectionFactory.getConnection();
                    PreparedStatement st = con.prepareStatement("UPDATE tblOptionen SET PrioSelection = ?")){
                    st.setInt(1, newSla);
                    st.executeUpdate();

                    DefaultValueManagerImpl instance = DefaultValueManagerImpl.getInstance();
                    if(newSla.intValue() != instance.getSlaSettings().intValue()){
                        instance.init(null);
                    }
                } catch(SQLException exc){
                    HDLogger.error(exc);
                }
            } catch (NumberFormatException e)
            {
                HDLogger.error( e );
            }
        }
        else if( "defPrio".equals( key ))
        {
            try
            {
                Integer defPrio = Integer.valueOf(value);

                // Like the sla branch but writing PriID, with no refresh of any cached value; it
                // also ends in NONE.
                try(Connection con = connectionFactory.getConnection();
                    PreparedStatement st = con.prepareStatement("UPDATE tblOptionen SET PriID = ?")){
                    st.setInt(1, defPrio);
                    st.executeUpdate();
                } catch(SQLException exc){
                    HDLogger.error(exc);
                }
            }
            catch( NumberFormatException e )
            {
                HDLogger.error( e );
            }

        }
        else if( key.equals( HDConfigKeys.TICKET_ID_DEF_LIST.getKey() ) )
        {
            // An empty list is replaced by the single entry TicketID, so at least one id
            // definition is always stored.
            TicketIdDefList list = getTicketIdDefListFromValue( value );
            if( list.size() == 0 )
            {
                list.add( "TicketID" );
            }
            settings.save( key, new Json().toJson( list ) );
            return ConfigStructure.SaveState.SAVE;
        }
        // Reached by keys not handled above, by the sla and defPrio branches and when no Statuses
        // or Actions rows were changed.
        return ConfigStructure.SaveState.NONE;
    }

    private List<LocalizedKey> getAllDatabases( ConfigStructureSettings settings )
    {
        // Database names serve both as option key and as label.
        DatabaseConfigInfoList list = HDConfigStructureProvider.getDatabaseConfigInfoList( settings );
        return list.stream().map( c -> new LocalizedKey(c.getDbName(), c.getDbName()) ).collect( Collectors.toList() );
    }

    private String getFirstFreeFreiFeld()
    {
        // Returns the auftrag1 constant name without looking at rows already in use.
        return Freifeld.auftrag1.name();
    }

    private List<LocalizedKey> getAllQueries()
    {
        // all queries but these
        Set<String> queriesToFilterOut = new HashSet<>( Arrays.asList(
                "AdminEdit_Daten1", "AdminEdit_IS", "BGBuendel", "BuendelSelektion", "ChangeUser", "DispatcherData",
                "GeraeteBestandSelect", "GeraeteBestandTest", "GeraeteDelete", "GeraeteUserChange",
                "ItilAllKnownProblems", "SetBuendelStatus", "User_ID", "UserBuendel", "UsersSelect" ) );

        List<LocalizedKey> result = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement( "select abfrageid, abfrage from tblQueries" );
                ResultSet rs = st.executeQuery(); )
        {
            while( rs.next() )
            {
                String query = rs.getString( 1 );
                String sql = rs.getString( 2 );
                // Keeps only queries with SQL that doesn't start with update or delete, contains
                // no "?" placeholder and isn't in the exclusion set; the query id is both key and
                // label.
                if( sql !=null && !sql.toLowerCase().startsWith( "update" )
                        && !sql.toLowerCase().startsWith( "delete" )
                        && !sql.toLowerCase().contains( "?" ) && !queriesToFilterOut.contains( query ) )
                {
                    result.add( new LocalizedKey( query, query ) );
                }
            }
        }
        catch( Throwable e )
        {
            // Any Throwable is logged and the options gathered up to that point are returned,
            // possibly none.
            HDLogger.error( e );
        }
        return result;
    }

    private List<LocalizedKey> getFreiFeldColumnValues( @Nonnull String lang )
    {
        List<String> requestedColumns = new ArrayList<>();
        // Requests the column labels of every Freifeld constant, in declaration order.
        for( Freifeld feld : Freifeld.values() )
        {
            requestedColumns.add( feld.name() );
        }
        return HDConfigStructureProvider.getColumnValues( lang, requestedColumns );
    }

    /**
     * @param rows a json array of string arrays
     * @return the list
     */
    private FreifeldSettingList getFreifeldSettingsFromStringArrayArrayJson( String[][] rows )
    {
        FreifeldSettingList list = new FreifeldSettingList();
        // Each row must hold four entries in the order field, database, query name, type; the
        // first and last must be exact enum constant names.
        for( String[] row : rows )
        {
            FreifeldSetting setting = new FreifeldSetting( Freifeld.valueOf( row[0] ) );
            setting.setDatabase( row[1] );
            setting.setQueryName( row[2] );
            setting.setFreifeldType( FreifeldType.valueOf( row[3] ) );
            list.add( setting );
        }
        return list;
    }

    private String translate( ConfigStructureSettings settings, String[] t )
    {
        // The first element is the translation key and any further elements are passed as
        // arguments; a null or empty array yields null.
        if( t != null && t.length > 0 )
        {
            if( t.length == 1 )
            {
                return translate( settings, t[0] );
            }
            else
            {
                return translate( settings, t[0], Arrays.copyOfRange( t, 1, t.length ) );
            }
        }
        return null;
    }

    /**
     * @param value String representation of json array of string arrays
     * @return the list
     */
    protected TicketIdDefList getTicketIdDefListFromValue( String value )
    {
        // Takes the first cell of each row, drops empty ones and keeps the first of any
        // duplicates, e.g. rows A, blank, A, B give A, B.
        String[][] rows = new Json().fromJson( value, String[][].class );
        TicketIdDefList list = new TicketIdDefList();
        // Unless otherwise stated use the first column as value.
        Arrays.asList( rows ).stream().map( row -> row[0] ).filter( row -> !row.isEmpty() ).distinct().forEach( row -> list.add( row ) ); // NOSONAR
        return list;
    }

    List<String[]> getValuesFor( ConfigKey key, ConfigStructureSettings settings )
    {
        // Only the visible ticket fields key is supported; its JSON string list becomes one
        // single-cell row per entry, and any other key yields an empty list.
        switch( key.getKey() )
        {
            case "client.enduser.visibleticketfields" :
                String json = settings.getValue( key );
                List<String> map = new Json().fromJson( json, List.class, String.class );
                return map.stream().map( e -> new String[] {e} ).collect( Collectors.toList() );
        }
        return new ArrayList<>();
    }

    private List<LocalizedKey> getClientTreeKeyColumnValues( @Nonnull String lang )
    {
        // Fixed set of columns offered as client tree keys: seven bundle fields, the special order
        // field, six user free fields and three further user columns.
        List<String> requestedColumns = new ArrayList<String>()
        {
            {
                add( "tblBuendel.BunFeld1" );
                add( "tblBuendel.BunFeld2" );
                add( "tblBuendel.BunFeld3" );
                add( "tblBuendel.BunFeld4" );
                add( "tblBuendel.BunFeld5" );
                add( "tblBuendel.BunFeld6" );
                add( "tblBuendel.BunFeld7" );
                add( "tblAuftraege.spezFeld" );

                add( "tblUser.Frei1" );
                add( "tblUser.Frei2" );
                add( "tblUser.Frei3" );
                add( "tblUser.Frei4" );
                add( "tblUser.Frei5" );
                add( "tblUser.Frei6" );

                add( "tblUser.Kostenstelle" );
                add( "tblUser.Abteilung" );
                add( "tblUser.Zimmer" );
            }
        };

        return HDConfigStructureProvider.getColumnValues( lang, requestedColumns );
    }

    private ConfigProperty[] getConfigPropertiesFor( ConfigKey key, ConfigStructureSettings settings )
    {
        // Only the visible ticket fields key has column editors, one select of end-user field
        // names; other keys yield an empty array.
        switch( key.getKey() )
        {
            case "client.enduser.visibleticketfields" :
                return new ConfigProperty[] { //
                        new SelectConfigProperty( 123, "Field", "SimpleText",
                                translate( settings, "client.enduser.visiblefield.field" ),
                                null, translate( settings, "client.enduser.visiblefield.field" ),
                                LocalizedKeyListFactory.getTicketFieldAndAttributeNamesForEnduser() ) };
        }
        return new ConfigProperty[0];
    }

}
