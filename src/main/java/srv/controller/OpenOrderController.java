/*
 * Keeps an in-memory, process-wide view of open tickets in step with the helpdesk database, so
 * that clients can detect list changes by comparing version numbers. A full scan (checkAllOrders)
 * and per-ticket checks (checkOrders, ticketChanged) fill static maps of cached orders, of bundle
 * and workflow references, and of loaded workflows. Changes are pushed through per-resource
 * ResourceAdditionalData entries, whose realizeChanges is called once a change is complete. A
 * single counter, currentVersion, is seeded at class load and raised by workflow loading and
 * setVersion; it supplies those versions. The constructor must run before init(), which fills the
 * resource map that lookups by resource id rely on. The class also resolves attribute names and
 * keys, queues tray messages per logged-in user and sends resource notifications.
 */
package srv.controller;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ResourceNotificationListener;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.ticketmanager.adapt.OldApiAdapter;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragWithReferences;
import srv.controller.ticket.AuftragsReferenz;
import srv.controller.ticket.attributes.ResourceAdditionalData;
import srv.controller.ticket.attributes.UserDefinedVO;
import srv.mail.Mail;
import srv.orderlistcache.OrderListCommandFactory;

/**
 * Observes Open Orders
 */
public class OpenOrderController {

    static {
        // Runs when the class loads, before any instance exists, and seeds the shared counter with
        // the clock value modulo 100000, so it starts between 0 and 99999; a clock reading ending
        // in 12345 gives 12345. The plain declaration further down has no initializer, so it does
        // not reset this value.
        currentVersion = (int)(System.currentTimeMillis() % 100000);
    }

    /**
     * Select Statement for open orders without Wiedervorlage
     */
    private static final String                                ORDER_LIST_QUERY_WIEDERVORLAGE =
        "SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.DeadlineZeit, tblAuftraege.PriID,"
            + " tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.spezFeld, "
            + "tblAuftraege.EmailEingang, tblAuftraege.AnfReaID, tblAuftraege.ItiCount, "
            + "tblUser.UsrID as UserID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.GebID, "
            + "tblUser.Abteilung, tblUser.Kostenstelle, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, "
            + "tblUser.Frei5, tblUser.BgrID, tblUser.Computername "
            + "FROM tblBuendel tblBuendel, tblAuftraege tblAuftraege LEFT OUTER JOIN tblUser tblUser "
            + "ON tblAuftraege.UsrID = tblUser.UsrID WHERE (Status < 300 AND Status >= 0 AND Status <> 150"
            + ") AND tblAuftraege.AutorisierenReaID is not null AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 %ResID%";

    /**
     * Select Statement for Open Orders not only Active ones
     */
    private static final String                                ORDER_LIST_QUERY =
        "SELECT tblBuendel.*, tblAuftraege.AufID, tblAuftraege.UsrID, tblAuftraege.BetID, tblAuftraege.DerBetreff, tblAuftraege.DeadlineZeit, tblAuftraege.PriID,"
            + " tblAuftraege.ResID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.WFID, tblAuftraege.spezFeld, "
            + "tblAuftraege.EmailEingang, tblAuftraege.AnfReaID, tblAuftraege.ItiCount, "
            + "tblUser.UsrID as UserID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.GebID, "
            + "tblUser.Abteilung, tblUser.Kostenstelle, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, "
            + "tblUser.Frei5, tblUser.BgrID, tblUser.Computername "
            + "FROM tblBuendel tblBuendel, tblAuftraege tblAuftraege LEFT OUTER JOIN tblUser tblUser "
            + "ON tblAuftraege.UsrID = tblUser.UsrID WHERE (Status < 300 AND Status >= 0) AND tblAuftraege.AutorisierenReaID is not null AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 %ResID%";

    /**
     * Shared by all instances. Resource buffer versions are set to this value or to this value
     * plus one. getVersion returns it when no resource list is given. setVersion only ever raises
     * it, and loadWorkFlow increments it for each workflow row it adds.
     */
    private static int                                         currentVersion;

    /**
     * Bit 29 of the client start option; isResubmissionHidden tests it with a bitwise AND.
     */
    private static final int                                   OPTION_WIEDERVORLAGE_HIDE          = 0x20000000;

    /**
     * Static copy of the start-option bit, read by the static orderAvailable without touching the
     * configuration. It is refreshed in the constructor and, when the option flips, in
     * checkOpenOrdersQuery.
     */
    private static boolean                                     resubmissionHidden;

    /**
     * Maps a resource id to its version and notification data. Key 0 holds an entry for tickets
     * without a resource. The map stays empty until initResourceData runs, and getMaxVersion reads
     * the versions from it.
     */
    private Map<Integer, ResourceAdditionalData>               resourcesData;

    /**
     * Used by getResource to reload resources from the database, by getMatchingResource for prefix
     * search, and by initResourceData to list all resources.
     */
    private ResourceManager                                    resources;

    private PriorityManager                                    prioritaet;

    /**
     * getKey searches this manager by full category path instead of by display value.
     */
    private CategoryManager                                    kategorien;

    private LocationManager                                    location;

    private UserGroupVOManager                                 userGroup;

    /**
     * Static map from ticket id to its reference object. The type is a bit set: 1 marks a sub
     * ticket of a bundle (loadSubAuftraege, removeSubReferenz) and 2 marks a workflow reference.
     * getReferenzObject ORs bits in and removeReferenz clears them, so one ticket can carry both
     * bits, giving type 3.
     */
    private static TypespecificIntMap<AuftragsReferenz>        references                         =
        new TypespecificIntMap<AuftragsReferenz>();

    /**
     * Static cache of open orders keyed by ticket id, filled by checkAllOrders and checkOrders and
     * emptied entry by entry through remove. setBuendelVariable can swap the whole map for every
     * instance.
     */
    private static TypespecificIntMap<AuftragWithReferences>   buendel                            =
        new TypespecificIntMap<AuftragWithReferences>();

    /**
     * Static cache of loaded workflows, keyed by the id of the ticket that starts the workflow
     * (the row whose WFID equals its own id). reloadWorkFlow drops an entry to force loadWorkFlow
     * to read it again.
     */
    private static TypespecificIntMap<WorkFlow>                workFlows                          =
        new TypespecificIntMap<WorkFlow>();

    /**
     * Message flag per ticket id. setMsgFlag removes the entry for flag 0, so the map only holds
     * non-zero flags and a missing key reads as 0.
     */
    private TypespecificIntMap<Integer>                        BUENDEL_MSGFLAG                    =
        new TypespecificIntMap<Integer>();

    /**
     * Last known version per ticket id; a missing key reads as 0, and remove(int) clears the
     * entry.
     */
    private TypespecificIntMap<Integer>                        BUENDEL_VERSIONS                   =
        new TypespecificIntMap<Integer>();

    /**
     * Set to false while checkAllOrders runs. checkOrders only calls realizeChanges when realize
     * and this flag are both true, so per-ticket notifications are held back during a full scan,
     * which notifies every resource once at its end instead.
     */
    private boolean                                            nichtImScan                        = true;

    /**
     * True when the configured tree column starts with "tbluser", ignoring case.
     */
    private boolean                                            userViewField                      = false;

    /**
     * Built by initQueriesAndSelectionField. queryAll scans every candidate bundle, and queryOne
     * reads one bundle by id as a prepared-statement parameter.
     */
    private String                                             queryAll, queryOne, queryJustResourceAndStatus;

    /**
     * dbFeldLang is the configured column in "table.column" form, and dbFeldKurz is the part after
     * the first dot; for example, "tblUser.Abteilung" gives "Abteilung". When the value has no
     * dot, dbFeldKurz keeps its previous value.
     */
    private String                                             dbFeldLang, dbFeldKurz;

    /**
     * User field resolved from dbFeldKurz when the tree groups by a user column; getFreiauswahl
     * reads each account's value from it.
     */
    private UserField<?>                                       freiauswahlUserField;

    /**
     * Receives wipeCacheFor calls for new orders and resetQuery calls when the resubmission filter
     * flips; wipeCacheFor checks it for null.
     */
    private final OrderListCommandFactory                      inquiryCacheController;

    /**
     * Re-entrancy guard for initResourceData, so that a nested call made while the resources are
     * being built returns at once.
     */
    private boolean                                            isInInitResource;

    /**
     * Maps numeric field type ids 0 to 9 to Auftrag.Field values. getFieldForId returns null for
     * any other id. The double-brace initializer fills the map through an anonymous subclass.
     */
    private final static TypespecificIntMap<Auftrag.Field>     EXTERNAL_MODEL_MAPPING             =
        new TypespecificIntMap<Auftrag.Field>()
        {{
            put( 6, Auftrag.Field.BENUTZERGRUPPE);
            put( 8, Auftrag.Field.FREI);
            put( 7, Auftrag.Field.ITIL);
            put( 4, Auftrag.Field.KATEGORIE);
            put( 3, Auftrag.Field.KLASSIFIZIERUNG);
            put( 5, Auftrag.Field.ORT);
            put( 2, Auftrag.Field.PRIORITAET);
            put( 1, Auftrag.Field.RESOURCE);
            put( 0, Auftrag.Field.STATUS);
            put( 9, Auftrag.Field.LASTEDITOR);
        }};

    /**
     * Configuration value for the client start option. Its setValue hook re-checks the
     * resubmission filter when the value changes after it was first loaded.
     */
    @SuppressWarnings( "rawtypes" )
    private static final ConfigValue<Integer> CLIENT_START_OPTION = new ConfigValue<Integer>(
                                                                                             HDConfigKeys.CLIENT_START_OPTION )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // The old value is read before super.setValue, so a first assignment (old value null)
            // can be told apart from a real change.
            Integer oldValue = get();
            super.setValue( strValue );
            // Only a change after a value was already present triggers the check. The catch below
            // covers the case where ServerUtilities has no controller yet.
            if( oldValue != null )
            {
                try
                {
                    // the client start option was changed so we must check if we need to rebuild the ooc
                    ServerUtilities.getOpenOrderController().checkOpenOrdersQuery();
                }
                catch( IllegalStateException ex )
                {
                    // the controller is not available yet during startup
                    HDLogger.debug( ex );
                }
            }
        }
    };

    /**
     * Configuration value naming the column the client tree groups by. Its setValue hook logs the
     * new value and rebuilds the queries and the selection field.
     */
    private static final ConfigValue<String> CLIENT_TREE_CONFIG = new ConfigValue<String>(
                                                                                           HDConfigKeys.CLIENT_TREE_CONFIG )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            HDLogger.info( "Swing Client view settings changed to: " + strValue );
            // The field which defines the group by option has changed. So rebuild the queries.
            if( CLIENT_TREE_CONFIG != null )
            {
                // The null check above is false while this field's own initializer is still
                // running, so a value set during that time does not reach the controller. Later
                // changes pass false, so the queries are rebuilt and checkAllOrders rescans every
                // order.
                ServerUtilities.getOpenOrderController().initQueriesAndSelectionField( false );
            }
        }
    };

    private static final ConfigValue<Boolean>EXTENDED_STATE_EVENTS =new ConfigValue<>( HDConfigKeys.EXTENDED_STATE_EVENTS );

    /**
     * Creates the controller and initializes the queries and the field managers.
     */
    public OpenOrderController(OrderListCommandFactory inquiryCacheController)
    {
        this.inquiryCacheController = inquiryCacheController;
        // resubmissionHidden is static, so each construction re-reads the start option for all
        // instances.
        resubmissionHidden = isResubmissionHidden();

        // Passing true skips the database scan. That scan would call getResource(resID, con),
        // which needs the resources manager, and the managers are only assigned below, so this
        // order matters.
        initQueriesAndSelectionField( true );

        // Left empty here; init() fills it through initResourceData.
        resourcesData = new HashMap<Integer, ResourceAdditionalData>();
        prioritaet = PriorityManager.getInstance();
        kategorien = CategoryManager.getInstance();
        location = LocationManager.getInstance();
        userGroup = UserGroupVOManager.getInstance();
        resources = ResourceManager.getInstance();
    }

    /**
     * We need to check the cost center field to group and sort the tree
     * @param initial true on the first call; otherwise all orders are checked again
     */
    private void initQueriesAndSelectionField( boolean initial )
    {
        // Reads the configured grouping column, for example "tblUser.Abteilung", from which
        // dbFeldKurz and userViewField are derived below.
        dbFeldLang = CLIENT_TREE_CONFIG.get();

        // Common column list for queryAll and queryOne, so checkAllOrders and checkOrders can read
        // BunID, Status, subAuftraege, ResID and WFID by the same names. queryAll is a UNION of
        // bundles below status 300 that either have sub tickets or carry a workflow id; UNION
        // drops rows that match both parts.
        String bundelFelder =
            "SELECT tblBuendel.BunID, tblBuendel.Status, tblBuendel.subAuftraege, tblAuftraege.ResID, tblAuftraege.WFID";

        // Die naechsten zwei query's immer richtig aufsetzen!!!
        queryAll = bundelFelder
            + " FROM tblBuendel, tblAuftraege WHERE tblBuendel.Status < 300 AND tblAuftraege.AutorisierenReaID is not null AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 AND tblBuendel.subAuftraege>0 "
            + "UNION SELECT tblBuendel.BunID, tblBuendel.Status, tblBuendel.subAuftraege, tblAuftraege.ResID, tblAuftraege.WFID FROM tblBuendel, tblAuftraege "
            + "WHERE tblBuendel.Status < 300 AND tblAuftraege.AutorisierenReaID is not null AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 AND tblAuftraege.WFID IS NOT NULL";

        // Reads one master row by bundle id that has a workflow or sub tickets. It applies no
        // status filter, so checkOrders judges the status itself and can drop tickets that have
        // left the open range.
        queryOne = bundelFelder
            + " FROM tblBuendel, tblAuftraege WHERE tblBuendel.BunID = ? AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 AND tblAuftraege.AutorisierenReaID is not null AND ( tblAuftraege.WFID IS NOT NULL OR tblBuendel.subAuftraege>0 )";

        // Status and resource of the master row of one bundle, with the bundle id as parameter.
        queryJustResourceAndStatus = "SELECT tblBuendel.Status, tblAuftraege.ResID"
            + " FROM tblBuendel, tblAuftraege WHERE tblBuendel.BunID = ? AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 ";
        // A grouping column from the user table, for example "TBLUSER.Frei1", sets this to true
        // because the comparison ignores case.
        userViewField = dbFeldLang.toLowerCase().startsWith( "tbluser" );
        if( dbFeldLang.indexOf( '.' ) > -1 )
        {
            // Takes everything after the first dot; "tblUser.Frei1" gives "Frei1".
            dbFeldKurz = dbFeldLang.substring( dbFeldLang.indexOf( '.' ) + 1 );
        }

        // The user field is only resolved for user-table columns; otherwise freiauswahlUserField
        // keeps its previous value.
        if( userViewField )
            freiauswahlUserField = (UserField<?>)HDFieldLocator.getUserFieldForDBKey( dbFeldKurz );
        // On a configuration change, every cached order is checked again against a fresh
        // connection. SQL errors are logged and do not reach the configuration code.
        if( !initial )
        {
            try (Connection con = ServerUtilities.getJJServer().getConnection( "HDS" ))
            {
                checkAllOrders( con );
            }
            catch( SQLException e )
            {
                HDLogger.error( e );
            }
        }
    }

    /**
     * Rebuilds resourcesData from every resource the manager returns, plus the entry under key 0.
     * Clearing the map first makes removed resources disappear, and new ResourceAdditionalData
     * objects are created for all of them.
     */
    void initResourceData()
    {
        // ignore multiple init calls because building resources may introduce orders which require this init
        // again
        if( isInInitResource )
            return;
        try
        {
            isInInitResource = true;
            // Clearing first means no entry from before survives, including its version.
            resourcesData.clear();
            List<ResourceVO> allResources = resources.getAll( false );
            // Entry under key 0 with an empty name, so tickets without a resource still find a
            // ResourceAdditionalData.
            ResourceAdditionalData noResource = new ResourceAdditionalData( new ResourceVO( 0, "" ) );
            resourcesData.put( 0, noResource );
            allResources.forEach( r -> resourcesData.put( r.getId(), new ResourceAdditionalData( r ) ) );
        }
        finally
        {
            // The guard is reset in finally, so a failed build does not block later calls.
            isInInitResource = false;
        }
    }

    /**
     * Returns queryAll for true and queryOne for false.
     */
    protected String getTicketQuery( boolean all )
    {
        if( all )
            return queryAll;
        return queryOne;
    }

    /**
     * checks all Tickets and compares them with the List in the database
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    public void checkAllOrders( Connection con )
    {
        Statement st = null;
        ResultSet rs = null;
        // Holds back per-ticket realizeChanges calls in checkOrders until the scan completes.
        nichtImScan = false;
        // Snapshot of the version, so that every reference added during this scan carries the same
        // version even though loadWorkFlow may increment currentVersion meanwhile.
        int curVersion = currentVersion;
        try
        {
            st = con.createStatement();
            st.setQueryTimeout( 10 ); // 10 seconds
            rs = st.executeQuery( queryAll );

            // Snapshot of the cached ids. Each id the query returns is zeroed, so the non-zero
            // entries left over are cached orders the query no longer returns. For example, with
            // cache {5, 7, 9} and query rows 5 and 9, the array becomes {0, 7, 0} and only 7 is
            // checked again later.
            int[] allIDs = buendel.getAllKeys();
            while( rs.next() )
            {
                int resID = rs.getInt( "ResID" );
                int status = rs.getInt( "Status" ); // Hiervon den Objekt Status setzen!
                int id = rs.getInt( "BunID" );

                // Linear search, so the scan costs cached size times row count.
                int position = isOnPosition( id, allIDs );
                if( position > -1 )
                {
                    allIDs[position] = 0;
                }

                AuftragWithReferences auf = buendel.get( id );

                // A bundle not yet cached: its resource is loaded first, then the order is
                // created, its sub tickets are read if there are any, and it is stored before the
                // order-list cache entry is wiped.
                if( auf == null )
                {
                    getResource( resID, con );
                    auf = new AuftragWithReferences( this, id );
                    // Sub tickets are only read when the bundle reports a positive count.
                    if( rs.getInt( "subAuftraege" ) > 0 )
                    {
                        loadSubAuftraege( con, auf, curVersion );
                    }
                    buendel.put( id, auf );
                    wipeCacheFor( auf );
                }
                else
                {
                    // For a cached order, the status and resource are compared with the row. false
                    // holds back notification, which the scan does once at its end.
                    auf.check( status, resID, false );
                }

                // WFID is read as an object because it may be SQL NULL; null means the bundle
                // takes part in no workflow.
                Number num = (Number)rs.getObject( "WFID" );
                if( num != null )
                {
                    // Adds or keeps the workflow bit (2) on this ticket's reference.
                    AuftragsReferenz ref = getReferenzObject( id, 2 );
                    // The ticket starts the workflow when WFID equals its own id. Its workflow is
                    // loaded or refreshed using the order's resource, then checked against the
                    // database.
                    if( num.intValue() == id )
                    {
                        loadWorkFlow( con, id, status, auf.getResource().getId() );
                        WorkFlow wf = workFlows.get( id );
                        if( wf != null )
                        {
                            wf.check( con );
                        }
                    }
                    else
                    {
                        // Otherwise WFID points at the starting ticket. The reference keeps the
                        // first id it was given and is not overwritten.
                        if( ref.getRefObj() == null )
                        {
                            ref.setRefObj( num );
                        }
                    }
                    // The reference is attached with the scan's snapshot version.
                    auf.addReferenz( ref, curVersion );
                }
            }

            // One checkOrders call handles every remaining id, because it skips zeros itself; the
            // break stops the loop after the first non-zero entry triggers it.
            for( int allID : allIDs )
            {
                if( allID > 0 )
                { // cached IDs which the query did not return are checked one by one
                    checkOrders( con, allIDs, false );
                    break;
                }
            }
            // The flag is restored before notifying, then every resource, including the
            // no-resource entry 0, publishes its changes once.
            nichtImScan = true;
            realizeAllChanges();
        }
        catch( SQLException er )
        {
            // For SQL errors the connection state is logged as diagnostics before the error
            // itself.
            LogManager.logDiagnostics( con );
            HDLogger.error( er );
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                // Close errors, including those from a statement that never opened, are swallowed
                // so that the cleanup below still runs.
                rs.close();
            }
            catch( Throwable t )
            {
            }

            try
            {
                st.close();
            }
            catch( Throwable t )
            {
            }
        }
    }

    private void checkOrder( Connection con, int id )
    {
        // Checks a single ticket with realize true, so its resource is notified unless a full scan
        // is running.
        checkOrders( con, new int[] { id }, true );
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    public void checkOrders( Connection con, int[] ids, boolean realize )
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        // A null connection makes the method open its own through ConnectionFactory and close it
        // in finally. A connection from the caller is left open.
        boolean ownCon = con == null;
        int curVersion = currentVersion;
        try
        {
            if( ownCon )
            {
                con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
            }
            // One prepared statement serves every id in the array.
            pst = con.prepareStatement( queryOne );
            pst.setQueryTimeout( 10 ); // 10 seconds

            for( int id : ids )
            {
                // Ids of 0 or less are skipped; checkAllOrders zeroes ids it has already handled.
                if( id > 0 )
                {
                    pst.setInt( 1, id );
                    rs = pst.executeQuery();
                    if( rs.next() )
                    {
                        int status = rs.getInt( "Status" );
                        AuftragWithReferences auf = buendel.get( id );
                        // Statuses from 100 to 299 count as open here. For example, 150 passes
                        // (orderAvailable may still hide it later), while 300 or 99 take the
                        // removal branch below.
                        if( status > 99 && status < 300 )
                        {
                            int resID = rs.getInt( "ResID" );
                            if( auf == null )
                            {
                                getResource( resID, con );
                                auf = new AuftragWithReferences( this, id );
                                if( rs.getInt( "subAuftraege" ) > 0 )
                                {
                                    loadSubAuftraege( con, auf, curVersion );
                                }
                                buendel.put( id, auf );
                                wipeCacheFor( auf );
                            }
                            else
                            {
                                // Notification inside check is only allowed when the caller asked
                                // for it and no full scan is running.
                                auf.check( rs.getInt( "Status" ), resID, realize && nichtImScan );
                            }

                            Number num = (Number)rs.getObject( "WFID" );

                            if( num != null )
                            {
                                AuftragsReferenz ref = getReferenzObject( id, 2 );
                                // Unlike checkAllOrders, a starting ticket only triggers
                                // loadWorkFlow when its workflow is not cached yet, and wf.check
                                // is not called.
                                if( num.intValue() == id && workFlows.get( num.intValue() ) == null )
                                { // Ticket*startet* den Workflow
                                    loadWorkFlow( con, id, rs.getInt( "Status" ), resID );
                                }
                                else
                                {
                                    if( ref.getRefObj() == null )
                                    {
                                        ref.setRefObj( num );
                                    }
                                }
                                auf.addReferenz( ref, curVersion );
                            }
                            // getResource logs a warning and returns null for an unknown resource
                            // id.
                            if( realize && nichtImScan )
                            {
                                getResource( resID ).realizeChanges( this );
                            }
                        }
                        else
                        {
                            // nicht mehr relevant also raus
                            if( auf != null )
                            {
                                // The ticket left the open range: it is dropped from the cache,
                                // the new status is applied to the order object, and its resource
                                // is told when allowed.
                                remove( id );
                                auf.setStatus( status, true, 228 );
                                if( realize && nichtImScan )
                                {
                                    auf.getResourceAdditionals().realizeChanges( this );
                                }
                            }
                        }
                    }
                    else
                    {
                        // No row means the ticket no longer matches queryOne, for example because
                        // it has neither a workflow nor sub tickets, so a cached copy is dropped.
                        if( buendel.get( id ) != null )
                        { // no longer an open order
                            remove( id );
                        }
                    }
                }
            }
        }
        catch( Throwable er )
        {
            // Any failure is logged; ids after the failing one are not checked in this call.
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable t )
            {
            }

            try
            {
                pst.close();
            }
            catch( Throwable t )
            {
            }
            // Only a connection opened by this method is closed here.
            if( ownCon )
            {
                try
                {
                    con.close();
                }
                catch( Throwable t )
                {
                }
            }
        }
    }

    /**
     * Drops the ticket's stored version and its cached order. When it is not cached, a plain
     * Auftrag is built just to reach its resource. That resource's buffer version is set to
     * currentVersion + 1, so clients polling getVersion see a newer number; realizeChanges is not
     * called here.
     */
    private void remove( int id )
    {
        BUENDEL_VERSIONS.remove( id );
        Auftrag auf = buendel.get( id );
        if( auf != null )
        {
            buendel.remove( id );
        }
        else
        {
            auf = getAuftragAlwaysCreate( id );
        }
        // auf stays null when the ticket no longer exists, and then no resource is touched.
        if( auf != null && auf.getResourceAdditionals() != null )
        {
            auf.getResourceAdditionals().setBufferVersion( currentVersion + 1 );
        }
    }

    /**
     * Drops the cached order and, if the ticket had a resource, raises that resource's buffer
     * version to currentVersion + 1 and realizes it at once.
     */
    private void remove( @Nonnull TicketVO ticket )
    {
        buendel.remove( ticket.getID() );
        if( ticket.getResourceID() != null )
        {
            // The ticket's resource reference is turned into the numeric id used as the key of
            // resourcesData.
            ResourceAdditionalData resource = getResource( HDUsersAndGroups.getResourceId( ticket.getResourceID() ) );
            if( resource != null )
            {
                resource.setBufferVersion( currentVersion + 1 );
                resource.realizeChanges( this );
            }
        }
    }

    /**
     * Returns currentVersion + 1 after raising the order's versions; for example, with
     * currentVersion 500 a known bundle yields 501. An unknown or non-qualifying id yields 0.
     */
    public int changeBuendelVersion( int bunId )
    {
        Auftrag auf = getAuftrag( bunId );
        if( auf != null )
        {
            auf.updateVersion();
            auf.updateVersionToLastChanged( true );
            return currentVersion + 1;
        }
        return 0;
    }

    /**
     * Publishes pending changes for every known resource, including the entry under key 0.
     */
    public void realizeAllChanges()
    {
        resourcesData.values().forEach( d -> d.realizeChanges( this ) );
    }

    public void reloadBundledTickets( int masterTicketID, List<Integer> slaveTicketIDs )
    {
        // ensure that the OOC is up to date with the loaded ticket
        remove( masterTicketID );
        // Every ticket of the bundle is removed first, so the reload below starts from the
        // database state and not from stale cached orders.
        slaveTicketIDs.stream().forEach( id -> remove( id.intValue() ) );

        //now load all bundled tickets fresh from the database
        try (Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();)
        {
            // One connection serves the master and all slaves; an SQL error is logged and ends the
            // reload.
            OldApiAdapter.updateBuendelInOOCAndNotifyResource( con, masterTicketID );
            for( int slaveID : slaveTicketIDs )
            {
                OldApiAdapter.updateBuendelInOOCAndNotifyResource( con, slaveID );
            }
        }
        catch( SQLException ex )
        {
            HDLogger.error( ex );
        }
    }

    /**
     * This method is called when a ticket changes in order to update the OOC
     * @param ticketId 
     *                  The id of the changed ticket.
     * @param oldTicket 
     *                  The ticket before the change. Can be null if this is a new ticket.
     * @param newTicket 
     *                  The ticket after the change. Can be null if the ticket was deleted.
     */
    public void ticketChanged( int ticketId, @Nullable TicketVO oldTicket, @Nullable TicketVO newTicket )
    {
        // A null new ticket means deletion, handled by dropping the cached order and notifying its
        // old resource.
        if( newTicket == null )
        {
            remove( oldTicket );
            return;
        }
        // 2 boolean flags that indicate if the tickets are already treated by the OOC
        boolean newIsOpenOrder = isTicketForOOCHandling( newTicket );
        boolean oldIsOpenOrder = oldTicket != null && isTicketForOOCHandling( oldTicket );
        // A ticket whose workflow id changed must be re-read so that its workflow references are
        // rebuilt.
        boolean workFlowChange = !Objects.equals( newTicket.getWorkflowID(),
                                                  ((oldTicket == null) ? null : oldTicket.getWorkflowID()) );

        // update the OOC cache if nessessary
        // check if we need to add the ticket to the OOC-List
        if( newIsOpenOrder && (!oldIsOpenOrder || workFlowChange) )
        {
            // A ticket that just became relevant, or whose workflow changed, is read again from
            // the database. For example, a ticket going from open to closed skips this and the
            // return below, falls through to the version update, and is removed at the end.
            checkOrder( null, ticketId );
        }// we skip the message if the ticket stays filtered out of the OOC
        else if( !newIsOpenOrder && !oldIsOpenOrder )
        {
            // Nothing is cached or shown for a ticket that was and stays irrelevant.
            return;
        }

        // if the ticket is an open order then we must fire a ticket version
        Auftrag auftrag = getAuftragAlwaysCreate( ticketId );
        auftrag.updateVersion();
        // update the status
        auftrag.setStatus( newTicket.getStatusID(), true, oldTicket == null ? 0 : oldTicket.getStatusID() );

        ResourceAdditionalData resourceAdds = auftrag.getResourceAdditionals();
        // resources can be null if we switch to ooc status  
        if( resourceAdds != null )
        {
            resourceAdds.realizeChanges( this );
        }

        // We also must realize the change for the old resource (if it was moved)
        if( oldTicket != null && oldTicket.getResourceID() != null
            && !oldTicket.getResourceID().equals( newTicket.getResourceID() ) )
        {
            // When the resource changed, the old resource also gets a higher buffer version and is
            // realized, so lists of both resources refresh.
            ResourceAdditionalData oldResource = getResource( HDUsersAndGroups
                .getResourceId( oldTicket.getResourceID() ) );
            oldResource.setBufferVersion( currentVersion + 1 );
            oldResource.realizeChanges( this );
        }
        if( !newIsOpenOrder && oldIsOpenOrder )
        {
            // Removal comes last, after the notifications that needed the cached order.
            remove( newTicket );
        }
    }

    /*
     * the subreference belongs to the parent
     */
    public void removeSubReferenz( String prevSlave )
    {
        // The text must be a plain integer, or Integer.parseInt throws. Only the sub-ticket bit
        // (1) is removed.
        removeReferenz( Integer.parseInt( prevSlave ), 1 );
    }

    /**
     * Removes bit typ from the reference. When typ is its only bit, the reference is detached from
     * its order and dropped; otherwise only the bit is cleared. For example, type 3 minus typ 1
     * leaves 2, while type 1 minus typ 1 removes the entry.
     */
    protected static void removeReferenz( int revID, int typ )
    {
        AuftragsReferenz ref = references.get( revID );
        if( ref != null )
        {
            if( ref.getType() == typ )
            {
                if( ref.getAuf() != null )
                {
                    ref.getAuf().removeReferenz( ref, currentVersion );
                }
                references.remove( revID );
            }
            else
            {
                ref.setType( ref.getType() & ~typ );
            }
        }
    }

    /**
     * Returns the shared reference for a ticket id, creating it with typ or ORing typ into an
     * existing one. For example, an existing type 1 asked for typ 2 becomes 3.
     */
    protected static AuftragsReferenz getReferenzObject( int aufNr, int typ )
    {
        AuftragsReferenz ref = references.get( aufNr );
        if( ref == null )
        {
            ref = new AuftragsReferenz( aufNr, typ );
            references.put( aufNr, ref );
        }
        else
        {
            ref.setType( ref.getType() | typ );
        }
        return ref;
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "The statement and values are internally created")
    private void loadSubAuftraege( Connection con, AuftragWithReferences auf, int curVers )
    {
        try
        {
            // Sub tickets are the rows with Master = 0 and the bundle's BunID. Each one gets a
            // sub-ticket reference, and those with a workflow also get a workflow reference.
            int idx = auf.getOrderID();
            try (Statement st = con.createStatement())
            {
                st.setQueryTimeout( 10 ); // 10 seconds
                try (ResultSet rs = st
                    .executeQuery( "SELECT AufID, WFID FROM tblAuftraege Where tblAuftraege.Master = 0 AND tblAuftraege.BunID = "
                        + idx ))
                {
                    while( rs.next() )
                    {
                        int subAuf = rs.getInt( "AufID" );
                        // getInt returns 0 for SQL NULL, so the wfID > 0 test below skips sub
                        // tickets without a workflow.
                        int wfID = rs.getInt( "WFID" );
                        auf.addReferenz( getReferenzObject( subAuf, 1 ), curVers );
                        if( wfID > 0 )
                        {
                            AuftragsReferenz ref = getReferenzObject( subAuf, 2 );
                            // A sub ticket that starts an uncached workflow loads it with its own
                            // status, read through the ticket reader, and the parent order's
                            // resource.
                            if( subAuf == wfID && workFlows.get( wfID ) == null )
                            {
                                // this sub ticket starts the workflow
                                loadWorkFlow( con, wfID, getTicketReader().getTicket( subAuf ).getStatusID(),
                                              auf.getResource().getId() );
                            }
                            else
                            {
                                if( ref.getRefObj() == null )
                                {
                                    // Otherwise the reference keeps the first workflow id it was
                                    // given.
                                    ref.setRefObj( new Integer( wfID ) );
                                }
                            }
                        }
                    }
                }
            }
        }
        catch( Throwable er )
        {
            // Errors are logged; references added before the failure stay in place.
            HDLogger.error( er );
        }
    }

    private TicketReaderForSystem getTicketReader()
    {
        return TicketManager.getReaderForSystem();
    }

    public void reloadWorkFlow( Connection con, int wfId )
    {
        // throw once the old workflow and then check the bundle again, then
        // the global workflow-cache will be updated with the reloaded content.
        workFlows.remove( wfId );
        // Works because a workflow's id is the id of the ticket that starts it, so checking that
        // ticket loads the workflow again.
        checkOrder( con, wfId );
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "The statement and values are internally created")
    private synchronized void loadWorkFlow( Connection con, int id, int statusHaupt, int res )
    {
        Statement st = null;
        ResultSet rs = null;
        try
        {
            WorkFlow wf = workFlows.get( id );
            // A workflow already cached is updated row by row instead of being rebuilt.
            boolean newWF = wf == null;
            st = con.createStatement();
            st.setQueryTimeout( 10 ); // 10 seconds
            // Selects the workflow's rows with, for each step ticket, its bundle's status and the
            // master ticket's resource and priority, ordered by step ticket id.
            rs = st
                .executeQuery( "SELECT tblWFaktiv.*, tblAuftraege_1.ResID, tblAuftraege_1.PriID, tblAuftraege.BunID, tblBuendel.Status "
                    + "FROM tblWFaktiv, tblAuftraege, tblAuftraege tblAuftraege_1, tblBuendel "
                    + "Where tblWFaktiv.HauptAuftrag = "
                    + id
                    + " AND tblWFaktiv.TeilAuftrag = tblAuftraege.AufId AND tblAuftraege.BunId = tblBuendel.BunID "
                    + "AND tblAuftraege.BunId = tblAuftraege_1.AufId  ORDER BY tblWFaktiv.TeilAuftrag" );
            boolean wert = rs.next();
            if( wert )
            {
                if( newWF )
                {
                    // The workflow name comes from the first row only.
                    String name = rs.getString( "WFName" );
                    wf = new WorkFlow( id, name, statusHaupt, res, currentVersion );
                }
                while( wert )
                {
                    int resID = rs.getInt( "ResID" );
                    int aufID = rs.getInt( "TeilAuftrag" );
                    Timestamp ts = rs.getTimestamp( "Spaetestens" );
                    // A missing deadline is stored as -1.
                    long when = ts != null ? ts.getTime() : -1;
                    if( newWF )
                    {
                        Number ende1 = (Number)rs.getObject( "Ende1" );
                        // Missing end links are stored as -1.
                        int auf1 = ende1 != null ? ende1.intValue() : -1;
                        Number ende2 = (Number)rs.getObject( "Ende2" );
                        int auf2 = ende2 != null ? ende2.intValue() : -1;
                        wf.addRow( aufID, auf1, auf2, when, resID, rs.getInt( "PriID" ), rs.getInt( "Status" ) );

                        // if we add a row to the workflow which is not the final workflow
                        // status, then there are always changes on the workflow
                        currentVersion++;

                        // getResource without a connection logs a warning for an unknown id.
                        ResourceAdditionalData resource = getResource( resID );
                        // only set version and do not notify resources
                        resource.setBufferVersion( currentVersion );

                    }
                    else
                    {
                        // An existing workflow updates the row for this step ticket with the
                        // current version.
                        wf.setData( aufID, resID, rs.getInt( "Status" ), when, currentVersion );
                    }
                    wert = rs.next();
                }
            }
            else
            {
                // With no rows, a cached workflow is set to zero steps. A new id gets a
                // placeholder with status 300 and resource -1, so it is cached and checkOrders
                // will not try to load it again.
                if( newWF == false )
                {
                    wf.setStepCount( 0 );
                }
                else
                {
                    wf = new WorkFlow( id, "", 300, -1, currentVersion );
                }

            }
            // Stored even when empty, so the workFlows.get checks in checkOrders and
            // loadSubAuftraege find it.
            workFlows.put( id, wf );
            if( newWF )
            {
                // A new workflow raised resource buffer versions without notifying, so all
                // resources are realized once here.
                realizeAllChanges();
            }
        }
        catch( Throwable er )
        {
            // If an error occurs before the put above, nothing is stored and a later check loads
            // the workflow again.
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable t )
            {
            }

            try
            {
                st.close();
            }
            catch( Throwable t )
            {
            }
        }
    }

    public int getUserChangeVersion()
    {
        return UserVersionManager.getInstance().getCurrentUserVersion();
    }

    /**
     * Linear search returning the first index of key, or -1. For example, key 7 in {0, 7, 0} gives
     * 1.
     */
    public static int isOnPosition( int key, int[] values )
    {
        for( int i = 0; i < values.length; i++ )
        {
            if( values[i] == key )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * checks welche der userId's sich in der letzten Zeit in einer tblResource geändert haben
     * 
     * @param groupIds
     * @return All keys on the right (Jetzt)if changes happened
     */
    public String getUserGroupChangesVersion( String groupIds )
    {
        // An empty or null string becomes a null array, which is passed on as is.
        int[] groups = convertToIntArray( groupIds );
        return UserVersionManager.getInstance().getUserGroupChangesVersion( groups );
    }

    /**
     * Returns the order version of the given user.
     * 
     * @param id of the user
     * @return the order version, or "-1" if the user is unknown
     */
    public String getUserOrderVersion( Integer id )
    {
        // The user id is unboxed, so a null id cannot be looked up.
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( id.intValue() );
        if( userAccount == null )
        {
            return "-1";
        }
        return String.valueOf( UserVersionManager.getInstance().getVersions( userAccount.getID() ).getOrderVersion() );
    }

    public String realizeUserDataChange( Connection con, int[] users, UserSession session )
    {
        // The changed users are read before the session's checked version advances, so the session
        // does not miss the changes it is about to be told about.
        UserVersionManager versionManager = UserVersionManager.getInstance();
        String retVal = versionManager.getChangedUsers( session );
        if( session != null )
        {
            session.setCheckedVersion( versionManager.getCurrentUserVersion() );
        }
        return retVal;
    }

    public void notifyUserChangeToOrders( GUID userAccountID )
    {
        // Reads every open ticket to find those owned by the user. Only orders this controller
        // handles are updated, and resources are realized once and only when at least one order
        // changed.
        int changedOrders = 0;
        for( int aufID : getAllOpenOrderIDs() )
        {
            Auftrag auf = getAuftrag( aufID );
            TicketVO ticket = getTicketReader().getTicket( aufID );
            // open tickets that the controller does not handle (e.g. inquiries) have no Auftrag
            if( auf != null && ticket.getOwnerID() != null && ticket.getOwnerID().equals( userAccountID ) )
            {
                changedOrders++;
                auf.updateVersionToLastChanged( true );
            }
        }
        if( changedOrders > 0 )
        {
            realizeAllChanges();
        }
    }

    /**
     * Returns a List of the IDs of all open Tickets.
     * 
     * @return the IDs of the open tickets
     */
    public static List<Integer> getAllOpenOrderIDs()
    {
        // Searches at most 10000 open tickets with bundling applied, inside a privileged scope
        // that the try block closes again.
        TicketSearchFilterOptions options = TicketSearchFilterOptions.of( TicketSearchFilterOptions.ONLY_OPEN_TICKETS );
        options.withNumOfTickets( 10000 ).withTicketsBundled( true );
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            return TicketManager.getReader().searchTicketsForUser( options );
        }
    }

    /**
     * Parses a comma separated list of ints.
     * 
     * @param commaSeparatedInts the comma separated ints
     * @return <code>null</code> if the input is <code>null</code> or empty
     */
    public static int[] convertToIntArray( String commaSeparatedInts )
    {
        // Counts commas to size the array, then parses each piece. For example, "3, 5,8" has two
        // commas, gives an array of 3, and parses "3", "5" and "8" after trimming. A single value
        // is not trimmed, so " 3" throws, and an empty piece as in "3,,5" also throws
        // NumberFormatException.
        if( commaSeparatedInts != null && commaSeparatedInts.length() > 0 )
        {
            int kommaCounter = 1;
            for( int i = 0; i < commaSeparatedInts.length(); i++ )
            {
                if( commaSeparatedInts.charAt( i ) == ',' )
                {
                    kommaCounter += 1;
                }
            }
            int[] resultArray = new int[kommaCounter];
            if( kommaCounter == 1 )
            {
                resultArray[0] = Integer.parseInt( commaSeparatedInts );
            }
            else
            {
                int start = 0;
                int writepos = 0;
                for( int i = 0; i < commaSeparatedInts.length(); i++ )
                {
                    if( commaSeparatedInts.charAt( i ) == ',' )
                    {
                        resultArray[writepos++] = Integer.parseInt( commaSeparatedInts.substring( start, i ).trim() );
                        start = i + 1;
                    }
                }
                // The text after the last comma fills the final slot.
                resultArray[writepos] = Integer.parseInt( commaSeparatedInts.substring( start ).trim() );
            }
            return resultArray;
        }
        return null;
    }

    public ResultSet getTreeStructure( String resStr, Auftrag.Field primaerTyp, Auftrag.Field sekundaerTyp )
    {
        // The string form passes the workflow map and returns a result set directly; the int-array
        // form below passes null for workflows.
        return new Fetcher( this, workFlows, convertToIntArray( resStr ), primaerTyp, sekundaerTyp ).getResultSet();
    }

    public Fetcher getTreeStructure( int[] resources, Auftrag.Field primaerTyp, Auftrag.Field sekundaerTyp )
    {
        return new Fetcher( this, null, resources, primaerTyp, sekundaerTyp );
    }

    public Fetcher getAvailableAttributes( Auftrag.Field type )
    {
        // getCache returns null for FREI and LASTEDITOR, so those types reach Fetcher without a
        // manager.
        return new Fetcher( type, getCache( type ) );
    }

    public Set<Integer> getOrderIdsForTypeFreiauswahl( String value )
    {
        Set<Integer> ids = new HashSet<Integer>();
        // Reads all open ticket ids and keeps those whose user-defined value matches the given
        // text.
        for( Integer integer : getAllOpenOrderIDs() )
        {
            int auf2 = integer;
            Auftrag auf = getAuftrag( auf2 );
            if( auf != null )
            {
                UserDefinedVO secA = auf.getUserDefinedField();
                if( matchesSecondary( Auftrag.Field.FREI, value, secA ) )
                {
                    ids.add( auf2 );
                }
            }
        }
        return ids;
    }

    /**
     * No type or no value means no filter, which counts as a match. Numeric types compare the id
     * parsed from the text, and others compare the display value ignoring case; for example,
     * "sales" matches a display value "Sales".
     */
    private boolean matchesSecondary( Auftrag.Field sekunTyp, String sekunValue, FieldVO secA )
    {
        if( sekunTyp != null && secA != null )
        {
            if( sekunTyp.isNumeric() )
            {
                int sekunID = Integer.parseInt( sekunValue );
                if( secA.getId() == sekunID )
                    return true;
            }
            else
            {
                if( secA.getDisplayValue().equalsIgnoreCase( sekunValue ) )
                    return true;
            }
            return false;
        }
        return true;
    }

    public String getVersion( String resStr )
    {
        int[] resIDs = convertToIntArray( resStr );
        // An empty or null list gives the global version; otherwise the highest version among the
        // listed resources is returned.
        return String.valueOf( resIDs == null ? currentVersion : getMaxVersion( resIDs ) );
    }

    public int getVersion( int[] resIDs )
    {
        return resIDs == null ? currentVersion : getMaxVersion( resIDs );
    }

    /**
     * Unknown resource ids are skipped, so a list of only unknown ids gives 0. For example,
     * resource 1 at version 12 and resource 4 at version 20 give 20.
     */
    private int getMaxVersion( int[] resIDs )
    {
        int vers = 0;
        for( int resID : resIDs )
        {
            ResourceAdditionalData res = resourcesData.get( resID );
            if( res != null && res.getVersion() > vers )
            {
                vers = res.getVersion();
            }
        }
        return vers;
    }

    public Auftrag getAuftrag( int idx )
    {
        // A cached order is returned as is. Otherwise an order is built for a qualifying ticket
        // but not put into the cache, so later calls build a new one again.
        Auftrag auftrag = buendel.get( idx );
        if( auftrag == null )
        {
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket( idx );
            if( isTicketForOOCHandling( ticket ) )
                auftrag = new Auftrag( this, idx );
        }
        return auftrag;
    }

    private boolean isTicketForOOCHandling( TicketVO ticket )
    {
        // A ticket qualifies when it has an open status, a dispatching step and is not a slave in
        // a bundle.
        return ticket != null && Status.isOpenStatus( ticket.getStatusID() )
            && ticket.getDispatchingReaStepID() != null && !ticket.isSlaveInBundle();
    }

    private Auftrag getAuftragAlwaysCreate( int idx )
    {
        // Like getAuftrag, but the only condition for building an order is that the ticket exists.
        Auftrag auftrag = buendel.get( idx );
        if( auftrag == null )
        {
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket( idx );
            if( ticket != null )
                auftrag = new Auftrag( this, idx );
        }
        return auftrag;
    }

    public boolean orderAvailable( int[] resourcen, Auftrag auf )
    {
        // The status is read from the ticket each time, and an order without a resource is checked
        // as resource -1.
        return orderAvailable(
                               resourcen,
                               getTicketReader().getTicket( auf.getOrderID() ).getStatusID(),
                               auf.getResource() == null ? -1 : auf.getResource().getId() );
    }

    public static boolean orderAvailable( int[] resourcen, int status, int resourceID )
    {
        // When the resubmission-hidden bit is set, status 150 is never available. A null resource
        // list allows every resource; otherwise the resource id must appear in the list.
        if( resubmissionHidden && 150 == status )
        {
            return false;
        }
        if( resourcen == null )
        {
            return true;
        }
        return isOnPosition( resourceID, resourcen ) > -1;
    }

    public void setVersion( int version )
    {
        // Only raises the counter; a lower or equal value is ignored.
        if( version > currentVersion )
        {
            currentVersion = version;
        }
    }

    public ResourceAdditionalData getResource( int id, Connection con )
    {
        // An unknown id makes the resource manager reload from the database, then the map is read
        // again, which may still give null.
        ResourceAdditionalData res = resourcesData.get( id );
        if( res == null )
        {
            resources.reloadFromDatabase();
            res = resourcesData.get( id );
        }
        return res;
    }

    public ResourceAdditionalData getResource( int id )
    {
        // Returns null for an unknown id after logging it along with all known ids.
        ResourceAdditionalData resourceAdditionalData = resourcesData.get( id );
        if( resourceAdditionalData == null )
        {
            HDLogger.warn( "Requesting an unknown resource: " + id );
            HDLogger.warn( "Known resources are: " + resourcesData.keySet() );
        }
        return resourceAdditionalData;
    }

    public String getAttributName( Auftrag.Field typ, int val, boolean noValidCheck )
    {
        @SuppressWarnings("rawtypes")
        GenericFieldsManager<? extends FieldVO> map = getCache( typ );
        FieldVO attr = map.get( val );
        if( attr == null )
        {
            return null;
        }
        // With noValidCheck true any existing value is named. Otherwise only a Deletable value
        // that is not deleted is named, and other values yield null.
        if( noValidCheck || (attr instanceof Deletable && !((Deletable)attr).isDeleted()) )
        {
            return attr.getDisplayValue();
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private GenericFieldsManager<? extends FieldVO> getCache( Auftrag.Field typ )
    {
        // These types each carry their own manager; any other type gives null.
        switch( typ )
        {
            case ITIL:
            case KATEGORIE:
            case KLASSIFIZIERUNG:
            case ORT:
            case PRIORITAET:
            case STATUS:
            case RESOURCE:
            case BENUTZERGRUPPE:
                return typ.getManager();
            default:
                return null;
        }
    }

    public int getMatchingResource( String start )
    {
        // An empty prefix gives -1 at once.
        if( start.length() == 0 )
            return -1;

        String compareString = start.toLowerCase();
        // Returns the first resource, in the manager's order, whose name starts with the prefix
        // ignoring case; for example, "net" matches "Network". No match gives -1.
        return resources.getAll( true ).stream()
            .filter( r -> r.getDisplayValue().toLowerCase().startsWith( compareString ) ).mapToInt( r -> r.getId() )
            .findFirst().orElse( -1 );
    }

    /**
     * checks ein Key bei einem bestimmten Listen-Typ
     * 
     * @param name the name to lookup
     * @param typ the metadata
     * @return the id of the lookup value, or -1 if the value was not found
     */
    public int getKey( String name, Auftrag.Field typ, boolean validityCheck )
    {
        switch( typ )
        {
            case ITIL:
            case KLASSIFIZIERUNG:
            case ORT:
            case PRIORITAET:
            case STATUS:
            case BENUTZERGRUPPE:
                // These types match on display value through getIdByName; RESOURCE, FREI and
                // LASTEDITOR fall to default and give -1.
                return getIdByName( getCache( typ ), name, validityCheck );
            case KATEGORIE:
                if( name == null )
                    return -1;

                // Categories are matched on their full path, ignoring case, not on the display
                // value.
                String compareName = name.toLowerCase();
                FieldVO value = kategorien.getAll( validityCheck ).stream()
                    .filter( f -> f.getPath().toLowerCase().equals( compareName ) ).findFirst()
                    .orElse( null );
                return value != null ? value.getId() : -1;
            default:
                return -1;
        }
    }

    private static int getIdByName( GenericFieldsManager<? extends FieldVO> manager, String name,
                                    boolean checkForDeleted )
    {
        if( name == null )
            return -1;

        String compareName = name.toLowerCase();
        // Compares lowercased display values for equality and returns the first match's id, or -1.
        FieldVO value = manager.getAll( checkForDeleted ).stream()
            .filter( f -> f.getDisplayValue().toLowerCase().equals( compareName ) ).findFirst().orElse( null );
        return value != null ? value.getId() : -1;
    }

    public int checkKey( int val, Auftrag.Field typ )
    {
        @SuppressWarnings("rawtypes")
        GenericFieldsManager<? extends FieldVO> map = getCache( typ );
        // Types without a manager give -1.
        if( map == null )
        {
            return -1;
        }
        FieldVO attr = map.get( val );
        // Returns the value itself when it exists and is not deleted; values that are not
        // Deletable are accepted.
        if( attr == null || (attr instanceof Deletable && ((Deletable)attr).isDeleted()) )
        {
            return -1;
        }
        return val;
    }

    public boolean isUserViewField()
    {
        return userViewField;
    }

    public String getUserViewField()
    {
        return dbFeldLang;
    }

    public UserField<?> getFreiauswahlUserField()
    {
        return freiauswahlUserField;
    }

    public UserDefinedVO getFreiauswahl( UserAccount account )
    {
        // The id of the returned value is the hash code of the display text, so equal texts share
        // an id; a missing field value gives empty text. Without an account or a configured user
        // field, null is returned.
        if( account != null && freiauswahlUserField != null )
        {
            String displayName = "";
            Object fieldValue = account.getValue( freiauswahlUserField );
            if( fieldValue != null )
            {
                displayName = fieldValue.toString();
            }
            return new UserDefinedVO( displayName.hashCode(), displayName );
        }
        return null;
    }

    public int[] getResources( int usrid, boolean allResources )
    {
        // Resolves the numeric user id to an account first, then asks the resource manager for its
        // resource ids.
        return ResourceManager.getInstance().getResources( HDUsersAndGroups.getUserAccount( usrid ), allResources );
    }

    /**
     * Checks if the emailAdr is a member if this resource group
     * 
     * @param resourceID the id of the resource
     * @param emailAdr the email of the user which may be problemSolver
     * @return <code>true</code> in case of member of the resource
     */
    public boolean isMemberOfResource( int resourceID, String emailAdr )
    {
        IHelpDeskUserGroupManager manager = (IHelpDeskUserGroupManager)UserGroupManager.getInstance();
        UserGroupInfo resource = manager.getUserGroupInfoForResourceId( resourceID );
        // Members whose account cannot be found or who have no email are skipped.
        Set<GUID> memberIDs = resource.getMemberIDs();
        UserManager userManager = UserManager.getInstance();
        for( GUID id : memberIDs )
        {
            UserAccount account = userManager.getUserAccount( id );
            if( account == null )
            {
                continue;
            }
            String email = (String)account.getValue( UsersAndGroups.FIELD_EMAIL );
            if( email == null )
            {
                continue;
            }
            // A member matches when the given address equals one of the addresses of their stored
            // email, ignoring case.
            for( String address : Mail.convertToAddressArray( email ) )
            {
                if( address.equalsIgnoreCase( emailAdr ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSupporter( UserAccount usr )
    {
        // Any one of the three permissions is enough; otherwise resource membership decides.
        boolean hasRelevantPermission = SystemPermissionChecker.hasAnyPermission(
                                                                                  usr,
                                                                                  HdPermissions.DISPATCHER,
                                                                                  HdPermissions.TICKET_RESOURCES_READ,
                                                                                  HdPermissions.TICKET_RESOURCES_READ_WRITE );
        return hasRelevantPermission || HDUsersAndGroups.isResourceMember( usr );
    }

    /**
     * Static map from user id to an array of 10 orders, newest at index 0, filled by
     * addMessageForUserId.
     */
    private static Map<Integer, Auftrag[]> msgMap = new HashMap<Integer, Auftrag[]>();

    /**
     * Fetches all possible tickets from the list against userSession
     * 
     * @param userSession the user who request the tickets
     * @param clientView the client view option; the tens digit selects the primary and the units digit the
     *            secondary field
     * @param daten the properties which are filled
     */
    public void fetchUserMessages( UserSession userSession, int clientView, Properties daten )
    {
        // The clientView digits pick the fields: 21 selects Field.values()[2] as primary and
        // Field.values()[1] as secondary.
        Auftrag[] msgs = msgMap.get( HDUsersAndGroups.getUserID( userSession.getOwner() ) );
        if( msgs != null )
        {
            UserAccount userAccount = userSession.getOwner();

            Localization instance = getLocalizationInstance( userAccount );
            Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser(
                                                                                                userSession.getOwner()
                                                                                                    .getID() );
            //remove all non-resources
            groupsForUser = groupsForUser.stream().filter(
                                                           ugi -> ugi.getType() == HDUsersAndGroups.RESOURCE )
                .collect( Collectors.toSet() );
            // Only written messages advance the counter, so property names run from sysTrayMsg0
            // without gaps.
            int write = 0;
            for( Auftrag msg : msgs )
            {
                if( msg != null )
                {
                    // Only messages with a non-zero flag whose resource matches one of the user's
                    // resource groups are written.
                    if( msg.getMsgFlag() != 0 )
                    {
                        int resourceKey = msg.getResource().getId();
                        if( groupsForUser.stream().anyMatch( ugi -> {
                            // Each group's resource id field is compared with the message's
                            // resource id.
                            Integer resourceId = UserGroupManager.getInstance().getGroup( ugi.getID() )
                                .getValue( HDUsersAndGroups.RES_FIELD_ID );
                            return resourceId != null && resourceId.intValue() == resourceKey;
                        } ) )
                        {
                            addOrder( write++, msg, clientView, daten, instance );
                        }
                    }
                }
            }
        }
    }

    private Localization getLocalizationInstance( UserAccount userAccount )
    {
        // Builds the user's Localization from the bundle and the translation connector; a language
        // stored as "xx" is resolved as the comments below describe.
        LocalizationBundle localization = ServerPluginManager.getInstance()
            .getSingleInstance( LocalizationBundle.class );
        final UserField<String> languageField = UserManager.getInstance().getField( "language" );
        String languageKey = (String)userAccount.getValue( languageField );
        if( "xx".equalsIgnoreCase( languageKey ) )
        {
            // use the default locale as language for the user
            languageKey = Locale.getDefault().getLanguage();
            if( !Locale.GERMAN.getLanguage().equals( languageKey )
                && !Locale.ENGLISH.getLanguage().equals( languageKey ) )
            {
                // fall back to German for other languages
                languageKey = Locale.GERMAN.getLanguage();
            }
        }
        TranslationTextConnector conFactory = ServerPluginManager.getInstance()
            .getSingleInstance( TranslationTextConnector.class );
        final Localization instance = localization.getInstance( new Locale( languageKey ), conFactory );
        return instance;
    }

    /**
     * Removes the messages of the given user from the MessageMap
     */
    protected static void removeMessagesForUserId( int userId )
    {
        msgMap.remove( userId );
    }

    private void addOrder( int position, Auftrag auf, int viewOption, Properties daten, Localization instance )
    {
        // Keys are "sysTrayMsg" plus the position plus a letter; position 2 gives sysTrayMsg2A for
        // the order id.
        String keyval = "sysTrayMsg" + position;
        daten.setProperty( keyval + "A", Integer.toString( auf.getOrderID() ) );
        // Flag 1 writes only the order id; other flags also write subject (B), display text (C)
        // and the flag (D).
        if( auf.getMsgFlag() != 1 )
        {
            daten.setProperty( keyval + "B", auf.getCuttedSubject() );
            daten.setProperty(
                               keyval + "C",
                               getDisplayText( auf, Auftrag.Field.values()[viewOption / 10],
                                               Auftrag.Field.values()[viewOption % 10], instance ) );
            daten.setProperty( keyval + "D", Integer.toString( auf.getMsgFlag() ) );
        }
    }

    private static String getDisplayText( Auftrag auf, Auftrag.Field primTyp, Auftrag.Field sequTyp,
                                          Localization instance )
    {
        // Builds three lines: primary label and value, secondary label and value, then the owner's
        // display name, or an empty line without an owner. Missing attributes show as empty text.
        FieldVO prim = auf.getAttribut( primTyp );
        FieldVO sequ = auf.getAttribut( sequTyp );
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( auf.getOrderID() );
        String primText = prim == null ? "" : prim.getDisplayValue();
        String sequText = sequ == null ? "" : sequ.getDisplayValue();

        StringBuilder buf = new StringBuilder();
        buf.append( getDisplayableName( primTyp, instance ) ).append( primText ).append( '\n' );
        buf.append( getDisplayableName( sequTyp, instance ) ).append( sequText ).append( '\n' );
        buf.append( ticket.getOwnerID() != null
            ? UserManager.getInstance().getUserAccount( ticket.getOwnerID() ).getDisplayName() : "" );
        return buf.toString();
    }

    public static String getDisplayableName( Auftrag.Field typ, Localization instance )
    {
        // STATUS, RESOURCE and LASTEDITOR have no own case and use the "ResID" label.
        switch( typ )
        {
            case ITIL:
                return instance.getTranslation( Field.TICKETDATA_ITILID ) + ": ";
            case KATEGORIE:
                return instance.getTranslation( Field.TICKETDATA_CATEGORY ) + ": ";
            case KLASSIFIZIERUNG:
                return instance.getTranslation( Field.TICKETDATA_CLASSIFICATIONID ) + ": ";
            case ORT:
                return instance.getTranslation( Field.USERDATA_LOCATION ) + ": ";
            case PRIORITAET:
                return instance.getTranslation( Field.TICKETDATA_PRIORITYID ) + ": ";
            case BENUTZERGRUPPE:
                return instance.getTranslation( Field.USERDATA_GROUP ) + ": ";
            case FREI:
                return instance.getTranslation( "Auswahl" ) + ": ";
            default:
                return instance.getTranslation( "ResID" ) + ": ";
        }
    }

    public void notifyResourceIfNeeded( int ticketID, int mailType, int producerID )
    {
        // Types 2, 9, 14 and 15 notify as new, 3 and 10 as not new, and every other type,
        // including 0 and below, does nothing.
        if( mailType <= 0 )
            return;

        if( mailType == 2 || mailType == 9 || mailType == 15 || mailType == 14 )
        {
            benachrichtigeRessource( ticketID, true, producerID );
        }
        else if( mailType == 3 || mailType == 10 )
        {
            benachrichtigeRessource( ticketID, false, producerID );
        }

    }

    private void benachrichtigeRessource( int ticketID, boolean neu, int producerID )
    {
        // Tickets this controller does not handle are not notified.
        Auftrag auf = getAuftrag( ticketID );
        if( auf == null )
        {
            return;
        }

        CategoryVO kate = auf.getCategory();
        String kategorie = kate.getDisplayValue();
        if( ServerUtilities.linuxServer && kategorie != null )
        {
            if( kategorie.indexOf( '\"' ) > -1 )
            {
                kategorie = kategorie.replace( '"', '\'' );
            }
        }
        // Only a resource that exists, is not deleted and has a positive message setting is
        // notified. Each listener runs in its own try block, so one failing listener does not stop
        // the others.
        if( auf.getResource() != null && !auf.getResource().isDeleted() && auf.getResource().getMsg() > 0 )
        {
            List<ResourceNotificationListener> listeners = ServerPluginManager.getInstance()
                .get( ResourceNotificationListener.class );
            for( ResourceNotificationListener listener : listeners )
            {
                try
                {
                    listener.notifyResource( auf.getResource().getId(), neu, producerID, auf.getOrderID() );
                }
                catch( Exception e )
                {
                    HDLogger.error( "resource notification error from " + listener.getClass() );
                    HDLogger.error( e );
                }
            }
            // Bits 4 and 8 of the resource's message setting give the flag: both give 3, only 4
            // gives 2, only 8 gives 1, neither gives 0. For example, setting 13 masks to 12 and
            // gives flag 3.
            int flag = auf.getResource().getMsg() & 0xc;
            if( flag == 12 )
            {
                auf.setMsgFlag( 3 );
            }
            else if( flag == 4 )
            {
                auf.setMsgFlag( 2 );
            }
            else if( flag == 8 )
            {
                auf.setMsgFlag( 1 );
            }
            else
            {
                auf.setMsgFlag( 0 );
            }
            // Without either bit, listeners were still called, but no member gets a tray message.
            if( flag <= 0 )
            {
                return;
            }
            // Members with write membership in the resource group receive the message, except the
            // user who produced the change.
            Set<GUID> memberIDs = HDUsersAndGroups.getMembersInResource(
                                                                         HDUsersAndGroups.getResourceGroupUUID( auf
                                                                             .getResourceID() ),
                                                                         HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE );
            for( GUID memberID : memberIDs )
            {
                int id = HDUsersAndGroups.getUserID( memberID );
                if( id != producerID )
                {
                    addMessageForUserId( id, auf );
                    sendNotificationToActiveUser( UserManager.getInstance().getUserAccount( memberID ), auf );
                }
            }
        }
    }

    private void sendNotificationToActiveUser( UserAccount user, Auftrag auf )
    {
        WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
        // A notification is only sent to users with at least one open web socket connection; its
        // text shows resource and category, and it links to the ticket list entry of the bundle.
        if( eventHandler.getConnectionsForUser( user.getID() ).size() > 0 )
        {
            Localization instance = getLocalizationInstance( user );
            String title = auf.getCuttedSubject();
            String message = getDisplayText( auf, Auftrag.Field.RESOURCE, Auftrag.Field.KATEGORIE, instance );
            Notification notification = new Notification( title, message );
            notification.setGroupingKey( "helpdesk.notification.resource" );
            notification.setTargetUrl( "ticketlist/ticket/" + auf.getBunID() );
            NotificationManager.getInstance().sendNotification( user.getID(), notification );
        }
    }

    /**
     * Fügt dem Hashtablle ein Menge Nachrichten für dieeinen User hinzu. Diese Nachrichten werden automatisch entfernt
     * wenn der User nicht mehr eingeloggt ist Falls nicht vorhanden, wird ein entsprechender Nachrichtenarray angelegt
     * Maximale Nachrichtenanzhal pro User -> 10 Nachrichten
     */
    private static void addMessageForUserId( int userId, Auftrag auf )
    {
        // A user without sessions loses any stored list and gets nothing. Duplicates are found by
        // object identity. Otherwise entries are shifted one slot down and the new order goes to
        // index 0. For example, with [a, b, null, ...] the first null is at 2, so start is 1,
        // giving [new, a, b, ...].
        Auftrag[] msgs = msgMap.get( userId );
        if( ServerUtilities.conti.getSessionsForUser( userId ) == null )
        {
            if( msgs != null )
            {
                removeMessagesForUserId( userId );
            }
            return;
        }
        if( msgs != null )
        {
            for( Auftrag msg : msgs )
            {
                if( msg == auf )
                {
                    return;
                }
            }
            // Start 8 means a full array: entries 0 to 8 move down one slot and the old entry at
            // index 9 is overwritten.
            int start = 8;
            for( int i = 0; i < msgs.length; i++ )
            {
                if( msgs[i] == null )
                {
                    start = i - 1;
                    break;
                }
            }
            for( int n = start; n > -1; n-- )
            { // newest message first
                msgs[n + 1] = msgs[n];
            }
        }
        else
        {
            msgs = new Auftrag[10];
            msgMap.put( userId, msgs );
        }
        msgs[0] = auf;
    }

    /**
     * clears the cache for the specific order.
     */
    public void wipeCacheFor( Auftrag auftrag )
    {
        // Does nothing when no cache controller was given.
        if( inquiryCacheController != null )
            inquiryCacheController.wipeCacheFor( auftrag );
    }

    private void checkOpenOrdersQuery()
    {
        // Acts only when the start-option bit has flipped since it was last read.
        if( resubmissionHidden != isResubmissionHidden() )
        {
            resubmissionHidden = isResubmissionHidden();

            // The cached list query is swapped for the one matching the new setting.
            inquiryCacheController.resetQuery( getListOfOpenOrdersQuery() );
            for( int key : getAllOpenOrderIDs() )
            {
                Auftrag auf = getAuftrag( key );
                TicketVO ticket = getTicketReader().getTicket( key );
                // Only status-150 orders change visibility, so only they get a new version and
                // have their resource realized.
                if( auf != null && 150 == ticket.getStatusID() )
                {
                    auf.updateVersionToLastChanged( true );
                    resourcesData.get( auf.getResource().getId() ).realizeChanges( this );
                }
            }
        }
    }

    private static boolean isResubmissionHidden()
    {
        // A failure to read the option counts as 0, so resubmission is shown. For example, an
        // option value of 0x20000001 has bit 29 set and gives true.
        int clientStartOption = 0;
        try
        {
            clientStartOption = CLIENT_START_OPTION.get().intValue();
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
        // one of the client start option is that resubmission is hidden
        return (clientStartOption & OPTION_WIEDERVORLAGE_HIDE) != 0;
    }

    public static String getListOfOpenOrdersQuery()
    {
        // The hidden variant also excludes status 150; both variants cover statuses 0 to 299.
        if( isResubmissionHidden() )
        {
            return ORDER_LIST_QUERY_WIEDERVORLAGE;
        }
        else
        {
            return ORDER_LIST_QUERY;
        }
    }

    void setBuendelVariable( TypespecificIntMap<AuftragWithReferences> buendel )
    {
        // Replaces the static map, so every instance sees the new one.
        OpenOrderController.buendel = buendel;
    }

    public static Auftrag.Field getFieldForId( int fieldTypeID )
    {
        // For example, 4 gives KATEGORIE and 10 gives null.
        return EXTERNAL_MODEL_MAPPING.get( fieldTypeID );
    }

    public static int getCurrentVersion()
    {
        return currentVersion;
    }

    public void init()
    {
        // Must run after construction, before anything looks up resources by id.
        initResourceData();
    }

    /**
     * Get the current MSGFLAG for the {@link Auftrag} of the given id.
     * 
     * @param aufId the id of the {@link Auftrag}
     * @return the MSFFLAG of the client
     */
    public int getMsgFlag( int aufId )
    {
        Integer flag = BUENDEL_MSGFLAG.get( aufId );
        if( flag == null )
        {
            return 0;
        }
        return flag;
    }

    /**
     * Set the current MSGFLAG for the {@link Auftrag} of the given id..
     * 
     * @param aufid the id of the {@link Auftrag}
     * @param flag the MSFFLAG of the client
     */
    public void setMsgFlag( int aufid, int flag )
    {
        // Flag 0 removes the entry, so getMsgFlag falls back to 0 and the map holds only non-zero
        // flags.
        if( flag == 0 )
        {
            BUENDEL_MSGFLAG.remove( aufid );
        }
        else
        {
            BUENDEL_MSGFLAG.put( aufid, flag );
        }
    }

    public String getDbFeldKurz()
    {
        return dbFeldKurz;
    }

    public int getAuftragLastVersion( int aufId )
    {
        // Tickets without a stored version report 0.
        Integer ver = BUENDEL_VERSIONS.get( aufId );
        if( ver == null )
        {
            return 0;
        }
        return ver;
    }

    public void setAuftragLastVersion( int aufId, int version )
    {
        BUENDEL_VERSIONS.put( aufId, version );
    }
}
