/*
 * Synchronizes helpdesk user accounts with an external SQL table or LDAP directory by creating,
 * updating, reactivating and deactivating accounts. A run starts in work() or runNow(), which
 * build an importer through the private constructor; that constructor resolves the named
 * connection and calls runForSqlDb or runForLdap. Both runners first call setImportOptions to
 * parse the configured column list and then fetchStartData to index the existing accounts by
 * normalized login. They then fill one shared 17-slot buffer per source record and hand it to a
 * ReadRecordState made by a factory: the import factory updates or inserts the user, while the
 * sample factory only collects up to 20 rows. After a complete read, delete deactivates the
 * accounts of this import that were not seen, and handleSupervisedGroups brings supervisor
 * memberships in line with the source. A static monitor serializes runs, and a static flag lets
 * the read loops stop early.
 */
package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserIterator;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.MetaController;

/**
 * An instance holds the counters, lookup maps and parsed options of a single run, so each run in
 * work() and runNow() builds a fresh instance through the private constructor. The static fields,
 * in contrast, are shared by all instances and threads.
 */
public class UserImporter {

    /**
     * Buchstaben für die nicht seitenweise Suche nach Nachnamen.
     */
    static final char[] BUCHSTABEN = new char[] {'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 't',
                                                 'v', 'w', 'x', 'y', 'z'};

    /**
     * Name of the LDAP attribute whose numeric value is tested against ACCOUNT_DISABLED to skip
     * disabled entries.
     */
    static final String ACCOUNT_CONTROL = "userAccountControl";

    /**
     * Name of the LDAP attribute whose value "TRUE" marks an entry as hidden, which keeps that
     * entry out of the import.
     */
    static final String HIDE_FROM_ADDRESSLISTS = "msExchHideFromAddressLists";

    /**
     * Bit mask tested against the parsed userAccountControl number in executeLdapSearch. For
     * example, 514 & 2 gives 2, so that entry is logged as "Disabled" and not imported.
     */
    static final int ACCOUNT_DISABLED = 2;

    /**
     * Bestimmte Columns haben eine Limitation auf Feldgrößen. Diese werden hier vorgehalten.
     */
    protected static final int[] DB_COLUMN_SIZES = new int[] {
                                                               // Stammdaten
                                                               100, 50, 50, 50, 50, 50, 50, 100, 100, 50, 255, 255, 255, 255, 255, -1};

    /**
     * Field keys in buffer order. Index i of this array, of readColumns and of the data buffer all
     * describe the same field, and update and insert map each key to a user field through
     * HDFieldLocator. DB_COLUMN_SIZES runs parallel to this array, and its -1 for the last entry
     * means that field is not truncated.
     */
    static final String[] DB_COLUMNS        = new String[] {"Username", "Nachname", "Vorname", "GebID", "BgrID", "Telefon", "Zimmer",
                                                            "Abteilung", "Email", "Kostenstelle", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "Frei6"};

    /**
     * Same order as DB_COLUMNS plus "Supervisor" at index 16, which is SUPERVISOR_POSITION. The
     * sample state uses it to label every buffer slot.
     */
    static final String[] DB_COLUMNS_DISPLAY = new String[] {"Username", "Nachname", "Vorname", "GebID", "BgrID", "Telefon", "Zimmer",
                                                             "Abteilung", "Email", "Kostenstelle", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "Frei6", "Supervisor"};

    /**
     * Number of entries asked for per page in a paged LDAP search.
     */
    private static final int       PAGE_SIZE             = 500;

    /** Time in ms during which the detected LDAP attributes are reused. */
    private static long      ATTRIBUTE_BUFFER_TIME = 10000;

    /**
     * Cache key of the last getLdapAttributs result, built from host, search context, object class
     * and user syntax.
     */
    private static String                        bufferKey;

    /**
     * Attribute names found by the last getLdapAttributs scan. They are reused only while the key
     * matches and the scan is younger than ATTRIBUTE_BUFFER_TIME.
     */
    private static ArrayList<String>             bufferdAttributes;

    /**
     * Time in ms when bufferdAttributes was filled, used for the expiry check in getLdapAttributs.
     */
    private static long                          lastRequested;

    /**
     * Configuration of the current run. getDomain, getCurrentLdapConnectionInfo and getSearchQuery
     * read it, so it must be set before any of them is called.
     */
    private UserImportConfigInfo importConfigInfo;

    /**
     * Set by setImportOptions when the location, user group or supervisor column is configured.
     * fetchStartData decides from these flags which lookup maps to load, and getGebID and getBgrID
     * fall back to defaults when their flag is false.
     */
    private boolean                locationDaten, benutzerGruppenDaten, supervisorDaten;

    /**
     * Set to true by setImportOptions when the LDAP schema scan lists the attribute. These fields
     * are static and are never set to false in this class, so once a scan has found the attribute
     * it stays enabled for later runs as well.
     */
    private static boolean                       userAccountControlAvailable, userHideFromListAvailable;

    /**
     * lizenzCounter counts records left out for lack of licenses; it goes down again when delete
     * can import such a buffered record later. The other two counters feed the final log line
     * only.
     */
    private int                    lizenzCounter, userUpdateCounter, newUserCounter;

    /**
     * Checked by the SQL row loop and before each LDAP filter; when true, reading stops. Both
     * public constructors reset it to false.
     */
    private static boolean         killed                = false;

    /**
     * Number of locations and user groups created during this run. A value above zero marks the
     * matching cached data as changed once the run ends.
     */
    private int                    locationInsertCounter, bgrInsertCounter;

    /**
     * Distinct source columns or attributes to request, built by setImportOptions. The SQL runner
     * puts them into the SELECT list, and the LDAP runner passes them to the search controls.
     */
    private String[]               attrListe;

    /**
     * userCount is the number of active accounts. handleData sets it up, insert and reaktivieren
     * raise it, delete lowers it, and the license checks compare it with the license maximum.
     * bufferedData counts the records that were kept for a later import.
     */
    private int                    userCount, bufferedData;

    /**
     * Number of active accounts per import name, filled by handleData. A key that is missing reads
     * as -1, which is why handleData starts the count at 1 in that case.
     */
    private StringIntHashMap       entrysPerImport;

    protected static final int     USERNAME_POSITION     = 0;

    protected static final int     SURNAME_POSITION      = 1;

    protected static final int     GIVENNAME_POSITION    = 2;

    protected static final int     LOCATION_POSITION     = 3;

    protected static final int     USERGROUP_POSITION    = 4;

    protected static final int     EMAIL_POSITION        = 8;

    /**
     * Index 16 lies one past the end of DB_COLUMNS, so the field loops in update and insert never
     * read it. The value only goes into the supervisor group handling.
     */
    protected static final int     SUPERVISOR_POSITION   = 16;

    /**
     * Source column or attribute name for each buffer position, 17 entries matching
     * DB_COLUMNS_DISPLAY. An empty string means the position is not imported, and both
     * fillDataBuffer methods then leave that buffer slot untouched.
     */
    private String[]               readColumns           = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                                                                         "", ""};

    /**
     * Lowercased location name mapped to its location ID, with "" mapped to the default location.
     * It stays null when no location column is configured.
     */
    private StringIntHashMap       locations;

    /**
     * Lowercased user group name mapped to its group ID, with "" mapped to 0. It is loaded when a
     * group column or a supervisor column is configured.
     */
    private StringIntHashMap       benutzergruppen;

    /**
     * Normalized login (uppercase, '/' turned into '\') mapped to the run state of an account. One
     * UserDataSet can sit under several logins, accounts without a system login sit under "UsrID"
     * plus the ID, and placeholders for buffered new users are stored here as well.
     */
    private HashMap<String, UserDataSet>    userLogins;

    /**
     * User field that holds the name of the import that owns an account. It is used both to tell
     * which import manages an account and to claim or release that account.
     */
    private UserField<Object>      importNameField;

    /**
     * Fallbacks for location and user group IDs, plus the directory change number read at the
     * start of a scheduled LDAP run (0 when it is not available).
     */
    private int                    standardGeb, standardBenGr, globaleVersion;

    /**
     * spezialDNadd holds "," plus the current search context and is appended to relative entry
     * names when the pseudo-column "dnX" is configured. objVersionString names the LDAP attribute
     * used as a version, if one was found.
     */
    private String                 standardSprache, objVersionString, defaultSnColumn,
                                   spezialDNadd;

    /**
     * True when "dnX" is one of the configured columns. That column is then filled from the entry
     * name of the search result instead of from an attribute.
     */
    private boolean                needSpezialDN;

    private static ConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIGS        = new ConfigValue<>( HDConfigKeys.USER_IMPORT_CONFIGS );

    private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS      = new ConfigValue<>( HDConfigKeys.LDAP_CONNECTION_INFOS );

    private static final ConfigValue<DatabaseConfigInfoList> DB_INFOS                   = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    private static final Logger   LOGGER                       = LogManager.getLogger( "Data Import" );

    /**
     * Lock that serializes the scheduled batch and manual runs, so two imports never change the
     * shared accounts or the static state at the same time.
     */
    private static final Object                  MONITOR_OBJECT        = new Object();

    private static final I18nMessages            MSG                   = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources",
                                                                                           UserImporter.class );

    /**
     * Codes returned by getUserID in place of an account ID. All of them are negative, so the
     * callers treat any value above -1 as a real account ID.
     */
    private static final int                     ID_UNAVAILABLE        = -1;

    private static final int                     ID_ALREADY_TREATED    = -2;

    private static final int                     ID_INACTIVE           = -3;

    private static final int                     ID_NOT_RELEVANT       = -4;

    /**
     * Resets the static stop flag so that a stop requested earlier does not end this importer's
     * reads.
     */
    public UserImporter() {
        killed = false;
    }

    public UserImporter( UserImportConfigInfo userImportConfigInfo ) {
        this.importConfigInfo = userImportConfigInfo;
        killed = false;
    }

    /**
     * Runs one complete import inside the constructor. zeitTest is true for scheduled runs; the
     * schedule is then checked again here and also passed on as the LDAP start option. Any failure
     * is caught, logged and stored on the job rather than thrown.
     */
    private UserImporter( boolean zeitTest, UserImportConfigInfo userImportConfigInfo, DataImportJob dataImportJob ) {
        try {
            importConfigInfo = userImportConfigInfo;
            DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
            // Manual runs (zeitTest false) skip the schedule check. Scheduled runs proceed only
            // when the connector reports the job as due.
            if( !zeitTest || dataImportConnector.isTimeForJob( userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(),
                                                               ServerUtilities.getCalendar() ) ) {
                LOGGER.info( "Start User Import" );
                if( userImportConfigInfo.isLdap() ) {
                    LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
                    LdapConnectionInfo ldapConn = ldapConns.get( userImportConfigInfo.getConnectionName() );
                    if( ldapConn == null ) {
                        throw new IllegalArgumentException( MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
                    }
                    // The import factory is passed so that every record is actually applied to the
                    // accounts, not only sampled.
                    runForLdap( dataImportJob, new ReadAndImportRecordStateFactory(), ldapConn, zeitTest, userImportConfigInfo );
                } else {
                    DatabaseConfigInfoList list = DB_INFOS.get();
                    DatabaseConfigInfo dbConn = list.get( userImportConfigInfo.getConnectionName() );
                    if( dbConn == null ) {
                        throw new IllegalArgumentException( MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
                    }
                    runForSqlDb( dataImportJob, new ReadAndImportRecordStateFactory(), dbConn, userImportConfigInfo );
                }
            }
        } catch( Throwable t ) {
            LOGGER.error( t );
            String error = StringFunctions.getUserFriendlyErrorMessage( t );
            // Falls back to a generic translated text when the exception gives no readable
            // message, so the job never stores an empty error.
            if( error.isEmpty() ) {
                error = MSG.getMsg( "dataImport.userImport.importFailed" );
            }
            dataImportJob.setError( error );
        } finally {
            // Makes sure the job always has a start and an end time, even when the run was skipped
            // or failed before a runner set them.
            if( dataImportJob != null ) {
                if( dataImportJob.getStartTime() == 0 ) {
                    dataImportJob.setStartTime( System.currentTimeMillis() );
                }
                if( dataImportJob.getEndTime() == 0 ) {
                    dataImportJob.setEndTime( System.currentTimeMillis() );
                }
            }
            // Runs after every attempt, whether it succeeded, failed or was skipped, because the
            // account totals may have changed.
            HdLicenseObserver.resetLicenseCount();
        }
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "The SQL for ther query is internally created")
    public ReadRecordState runForSqlDb( DataImportJob dataImportJob, final ReadRecordStateFactory readRecordStateFactory, DatabaseConfigInfo dbConn,
            UserImportConfigInfo userImportConfigInfo ) {
        // Callers may pass null; a private job then collects the counts, but they are not visible
        // to the caller.
        if( dataImportJob == null ) {
            dataImportJob = new DataImportJob();
        }
        long start = System.currentTimeMillis();
        StringBuffer sql = new StringBuffer( "SELECT " );
        try {
            dataImportJob.setStartTime( start );
            LOGGER.debug( "SQL Import called" );
            Statement stQuelle = null;
            ResultSet rsQuelle = null;
            Connection conQuelle = null;
            // One buffer is reused for every row. Slots whose readColumns entry is empty are never
            // written and stay null, which update and insert treat as "field not imported".
            String[] dataBuffer = new String[DB_COLUMNS.length + 1];
            try {
                try {
                    // setImportOptions must run before fetchStartData, because fetchStartData uses
                    // the location, group and supervisor flags it sets to decide which maps to
                    // load.
                    setImportOptions( userImportConfigInfo, false );
                    fetchStartData( UserManager.getInstance(), userImportConfigInfo.getUid() );
                    conQuelle = getConnection( dbConn );
                    // Each column is wrapped in the driver's identifier quote. With attrListe
                    // {"login", "name"} and the quote '"', the statement becomes SELECT "login",
                    // "name" FROM <table>.
                    String quotString = conQuelle.getMetaData().getIdentifierQuoteString();
                    sql.append( quotString ).append( attrListe[0] ).append( quotString );
                    for( int i = 1; i < attrListe.length; i++ ) {
                        sql.append( ", " ).append( quotString ).append( attrListe[i] ).append( quotString );
                    }
                    sql.append( " FROM " );
                    // The table name is quoted only for the ODBC driver; for other drivers it is
                    // used as configured.
                    if( DatabaseConfigInfo.DatabaseType.odbc.equals( dbConn.getDriver() ) ) {
                        sql.append( quotString ).append( userImportConfigInfo.getTable() ).append( quotString );
                    } else {
                        sql.append( userImportConfigInfo.getTable() );
                    }
                    // For the inetora driver the whole statement, identifiers included, is turned
                    // to upper case.
                    String query = DatabaseConfigInfo.DatabaseType.inetora.equals( dbConn.getDriver() ) ? sql.toString().toUpperCase() : sql.toString();
                    stQuelle = conQuelle.createStatement();
                    rsQuelle = stQuelle.executeQuery( query );
                    while( rsQuelle.next() && !killed ) {
                        // Rows that fail the user name check are skipped and logged, and they
                        // count neither as processed nor as errors.
                        if( fillDataBuffer( rsQuelle, dataBuffer ) ) {
                            ReadRecordState readRecordState = readRecordStateFactory.createReadRecordState( dataImportJob,
                                                                                                           userImportConfigInfo.getUid(),
                                                                                                           userImportConfigInfo.isAlle(),
                                                                                                           userImportConfigInfo.isReaktivieren(),
                                                                                                           dataBuffer ).invoke();
                            // The sample factory reports finished after 20 samples and the current
                            // state is returned at once; the import factory never finishes early,
                            // so the loop reads every row.
                            if( readRecordStateFactory.isFinished( true ) ) {
                                return readRecordState;
                            }
                        } else {
                            LOGGER.debug( "Daten nicht plausibel: " + dataBuffer[0] );
                        }
                    }
                    // After the last row the sample factory always reports finished and returns
                    // whatever it collected, even fewer than 20 rows; the import factory goes on
                    // to the clean-up steps.
                    if( readRecordStateFactory.isFinished( false ) ) {
                        return readRecordStateFactory.getLastState();
                    }
                    // Deactivation needs the found flags of a complete read, so it is skipped when
                    // the read was stopped through the killed flag.
                    if( userImportConfigInfo.isLoeschen() && !killed ) {
                        delete( dataImportJob, userImportConfigInfo.isSupporterLoeschen(), userImportConfigInfo.getUid() );
                    }
                    LOGGER.info( "Add " + dataImportJob.getEntriesAdded() + " count " + dataImportJob.getEntriesCount() + " errors "
                                 + dataImportJob.getEntriesError() );
                    // Supervisor memberships are synchronized after delete, which has already
                    // removed the memberships of deactivated users, so only accounts still active
                    // and found are handled.
                    if( supervisorDaten ) {
                        handleSupervisedGroups( dataImportJob, userImportConfigInfo.getUid() );
                        LOGGER.info(
                                "Supervisor add " + dataImportJob.getEntriesAddedSupervisors() + " supervisor remove "
                                         + dataImportJob.getEntriesDeletedSupervisors() );
                    }
                    // Records left out for lack of licenses turn into a job error even when the
                    // rest of the import succeeded.
                    if( lizenzCounter > 0 ) {
                        String errorMessage = MSG.getMsg( "dataImport.userImport.licenseCount", lizenzCounter );
                        LOGGER.error( errorMessage );
                        dataImportJob.setError( errorMessage );
                    }
                } catch( Throwable e ) {
                    LOGGER.error( "SQL: " + sql.toString() );
                    LOGGER.error( e );
                    String message = StringFunctions.getUserFriendlyErrorMessage( e );
                    dataImportJob.setError( message );
                }
            } finally {
                // Each resource is closed on its own and every error is ignored, so references
                // that are still null after an early failure do not hide the original error.
                try {
                    rsQuelle.close();
                } catch( Throwable e1 ) {
                }
                try {
                    stQuelle.close();
                } catch( Throwable e2 ) {
                }
                try {
                    conQuelle.close();
                } catch( Throwable e3 ) {
                }
            }
            // Flags the cached user groups and locations as changed when this import
            // created new ones.
            if( bgrInsertCounter > 0 ) {
                ServerUtilities.conti.setChanged( MetaController.CHANGED_BENUTZERGRUPPE, true );
            }
            if( locationInsertCounter > 0 ) {
                ServerUtilities.conti.setChanged( MetaController.CHANGED_ORT, true );
            }
        } finally {
            // The end time and summary are recorded even when an exception escaped from the outer
            // block.
            long endZeit = System.currentTimeMillis();
            long dauer = endZeit - start;
            dataImportJob.setEndTime( endZeit );
            LOGGER.info( "User-Import fertig: " + dauer + "ms " + userUpdateCounter + " updates  " + newUserCounter + " imports!" );
        }
        // null tells the caller that all rows were processed; a state is returned only when the
        // factory finished early.
        return null;
    }

    /**
     * starts the imports whose scheduled time has come
     */
    public void work() {
        // First pass: for each configuration that has no running job and is due now, a job is
        // created. The import itself runs later on a separate thread.
        UserImportConfigInfoMap userImportConfigs = USER_IMPORT_CONFIGS.get();
        DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
        HashMap<String, DataImportJob> jobs = new HashMap<>();
        for( String userImportConfigKey : userImportConfigs.keySet() ) {
            UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
            // A configuration with any running job is skipped here, so no second job is created
            // for it.
            if( dataImportConnector.getJobs( userImportConfigInfo.getUid() ).stream()
                                   .filter( DataImportJob::isRunning )
                                   .count() > 0 ) {
                continue;
            }
            if( dataImportConnector.isTimeForJob( userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(), ServerUtilities.getCalendar() ) ) {
                jobs.put( userImportConfigKey, dataImportConnector.createJob( userImportConfigInfo.getUid() ) );
            }
        }
        // The thread passes every configuration to the constructor, not only the due ones.
        // Configurations without a job get null and rely on the constructor's own schedule check.
        new Thread( () -> {
            // Holding the monitor runs the configurations one after another and keeps manual runs
            // from overlapping with them.
            synchronized( MONITOR_OBJECT ) {
                for( String userImportConfigKey : userImportConfigs.keySet() ) {
                    try {
                        UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
                        new UserImporter( true, userImportConfigInfo, jobs.get( userImportConfigKey ) );
                    } catch( Throwable e ) {
                        LOGGER.error( e );
                    }
                }
            }
        }, "UserImport - Scheduled" ).start();
    }

    /**
     * starts immediately one import
     */
    public void runNow( UserImportConfigInfo userImportConfigInfo, DataImportJob dataImportJob ) {
        // The manual run waits for any import in progress, then runs in the calling thread without
        // a schedule check.
        synchronized( MONITOR_OBJECT ) {
            LOGGER.info( "Start manual User Import" );
            try {
                new UserImporter( false, userImportConfigInfo, dataImportJob );
            } catch( Throwable e ) {
                LOGGER.error( e );
            }
        }
    }

    /**
     * Reads each configured column by name from the current row, turns SQL NULL into "", and
     * returns the result of the user name check on the filled buffer.
     */
    private boolean fillDataBuffer( ResultSet rs, String[] buf ) throws SQLException {
        for( int i = 0; i < readColumns.length; i++ ) {
            if( readColumns[i].length() > 0 ) {
                String value = rs.getString( readColumns[i] );
                if( value == null ) {
                    value = "";
                }
                buf[i] = value;
            }
        }
        return checkUser( buf );
    }

    /**
     * LDAP counterpart of runForSqlDb. It loads options and existing accounts, builds the search
     * filters, reads all search contexts (with a non-paged fallback) and then runs the deletion
     * and supervisor steps. startOption is true for scheduled runs and turns on reading the
     * version number.
     */
    public ReadRecordState runForLdap( DataImportJob dataImportJob, final ReadRecordStateFactory readRecordStateFactory, LdapConnectionInfo ldapConn,
            boolean startOption, UserImportConfigInfo userImportConfigInfo ) {
        String errorMessage = "";
        long start = System.currentTimeMillis();
        InitialLdapContext ctx = null;
        if( dataImportJob == null ) {
            dataImportJob = new DataImportJob();
        }
        try {
            try {
                // The scheduled path already checks the connection, but other callers can pass
                // null, which turns into a translated error message on the job.
                if( ldapConn == null ) {
                    throw new IllegalArgumentException(
                            MSG.getMsg( "dataImport.userImport.nosuchconnection", userImportConfigInfo.getConnectionName() ) );
                }
                dataImportJob.setStartTime( start );
                LOGGER.info( "LDAP Import started" );

                setImportOptions( userImportConfigInfo, true );

                fetchStartData( UserManager.getInstance(), userImportConfigInfo.getUid() );

                boolean useUserSyntax = userImportConfigInfo.isUseUserSyntax();
                String[] searchItems;
                // A non-empty user syntax is used only when enabled; each of its non-comment lines
                // becomes a separate search filter.
                if( useUserSyntax && userImportConfigInfo.getUserSyntax() != null && !userImportConfigInfo.getUserSyntax().isEmpty() ) {
                    searchItems = getUserDefinedSyntax( userImportConfigInfo.getUserSyntax() );
                } else {
                    // use syntax from ldapAndSyntax or default query if empty
                    searchItems = getSearchQuery();
                }

                LOGGER.debug( "LDAP Connect Host: " + ldapConn.getHost() + " Domaene: " + ldapConn.getDomaene() );

                ctx = LdapUtilities.getDirContext( ldapConn );

                final LdapSearchOptions lso = new LdapSearchOptions();
                lso.startOption = startOption;
                lso.importName = userImportConfigInfo.getUid();
                lso.inserten = userImportConfigInfo.isAlle();
                lso.reaktivieren = userImportConfigInfo.isReaktivieren();

                // A connection may name several search contexts; each one is searched with every
                // filter.
                lso.searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConn.getSearchContext() );

                try {
                    // Only scheduled runs read the server's lastchangenumber from the root entry.
                    // A missing attribute or a value that does not parse gives 0.
                    globaleVersion = startOption ? Integer.parseInt( ctx.getAttributes( "" ).get( "lastchangenumber" ).get().toString() ) : 0;
                } catch( Throwable pex ) {
                    globaleVersion = 0;
                }
                LOGGER.debug( "Versionskontrolle: " + objVersionString );

                try {
                    // A non-null state means the sample factory is finished; the context is closed
                    // and the state returned without the deletion step.
                    ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
                    if( recordState != null ) {
                        try {
                            ctx.close();
                        } catch( Throwable e ) {
                        }
                        return recordState;
                    }
                } catch( OperationNotSupportedException onse ) {
                    // Fallback ohne Paged-Search, falls der LDAP-Server diese nicht unterstützt
                    LOGGER.error( onse );
                    // The non-paged retry happens only when the very first search request failed.
                    // If pages had already been read, the exception is only logged and the steps
                    // below run with the records read so far.
                    if( lso.searchExecutions == 0 ) {
                        try {
                            ctx.close();
                        } catch( Throwable e ) {
                        }
                        // The filters are split into surname ranges so that each non-paged request
                        // returns a smaller result set. A new context is opened because the old
                        // one is closed.
                        searchItems = getNonPagedSearchArray( searchItems );
                        lso.pagedSearch = false;
                        ctx = LdapUtilities.getDirContext( ldapConn );
                        ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
                        if( recordState != null ) {
                            try {
                                ctx.close();
                            } catch( Throwable e ) {
                            }
                            return recordState;
                        }
                    }
                }

                try { // ctx close!
                    ctx.close();
                } catch( Throwable e ) {
                }

                // Runs after a complete search. Accounts of this import that were not found are
                // deactivated, and freed licenses go to buffered records.
                if( userImportConfigInfo.isLoeschen() ) {
                    delete( dataImportJob, userImportConfigInfo.isSupporterLoeschen(), userImportConfigInfo.getUid() );
                }
                LOGGER.info( "Add " + dataImportJob.getEntriesAdded() + " count " + dataImportJob.getEntriesCount() + " errors "
                             + dataImportJob.getEntriesError() );
                if( supervisorDaten ) {
                    handleSupervisedGroups( dataImportJob, userImportConfigInfo.getUid() );
                    LOGGER.info( "Supervisor add " + dataImportJob.getEntriesAddedSupervisors() + " supervisor remove "
                                 + dataImportJob.getEntriesDeletedSupervisors() );
                }
                if( lizenzCounter > 0 ) {
                    errorMessage = MSG.getMsg( "dataImport.userImport.licenseCount", lizenzCounter );
                    LOGGER.error( errorMessage );
                    dataImportJob.setError( errorMessage );
                }
            } catch( Throwable e ) {
                LOGGER.error( e );
                // The stored message embeds the raw exception text, unlike the SQL path, which
                // uses the readable form.
                errorMessage = MSG.getMsg( "dataImport.userImport.importFailedMsg", e.getMessage() );
                dataImportJob.setError( errorMessage );
                try { // ctx close!
                    ctx.close();
                } catch( Throwable e1 ) {
                }
            }
            // The change flags are set on both the success and the failure path, since creations
            // made before a failure stay in place.
            if( bgrInsertCounter > 0 ) {
                ServerUtilities.conti.setChanged( MetaController.CHANGED_BENUTZERGRUPPE, true );
            }
            if( locationInsertCounter > 0 ) {
                ServerUtilities.conti.setChanged( MetaController.CHANGED_ORT, true );
            }
        } finally {
            long endZeit = System.currentTimeMillis();
            long dauer = endZeit - start;
            dataImportJob.setEndTime( endZeit );
            LOGGER.info( "LDAP fertig: " + dauer + "ms " + userUpdateCounter + " updates " + newUserCounter + " imports!" );
        }
        return null; // user has finished processing all records, so no known state.
    }

    /**
     * Runs every filter in every search context, page by page when paging is on, and feeds each
     * valid entry to the factory. It returns a state only when the factory finishes early, and
     * null when the stop flag is set or all pages are read.
     */
    @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "The LDAP statement is genrerated internally")
    private ReadRecordState executeLdapSearch( InitialLdapContext ctx, String[] searchItems, DataImportJob dataImportJob, LdapConnectionInfo ldapConn,
            final ReadRecordStateFactory readRecordStateFactory, LdapSearchOptions lso ) throws NamingException, IOException {
        String[] dataBuffer = new String[DB_COLUMNS.length + 1];
        for( String searchContext : lso.searchContextValues ) {
            // The context suffix is stored only when "dnX" is configured, so that fillDataBuffer
            // can turn relative entry names into full names.
            if( searchContext.length() > 0 && needSpezialDN ) {
                spezialDNadd = "," + searchContext;
            }
            for( String searchItem : searchItems ) {
                if( killed ) {
                    return null;
                }
                LOGGER.debug( "SEARCH: " + searchContext + " - " + searchItem );
                // cookie stays null for non-paged searches, so the do/while below runs exactly
                // once per filter in that mode.
                byte[] cookie = null;
                if( lso.pagedSearch ) {
                    // The first page request carries no cookie. The control is set before the
                    // search because the request controls apply to the following operations on the
                    // context.
                    ctx.setRequestControls( new Control[] {new PagedResultsControl( PAGE_SIZE, true )} );
                }

                do {
                    NamingEnumeration<SearchResult> enumeration = ctx.search( searchContext, searchItem, LdapUtilities.getSearchControls( attrListe ) );
                    // Counts search requests; runForLdap retries without paging only while this is
                    // still zero.
                    lso.searchExecutions++;
                    while( LdapUtilities.enumerationHasMore( enumeration ) ) {
                        SearchResult sr = enumeration.nextElement();
                        Attributes attrs = sr.getAttributes();
                        String invalidReason = "";
                        if( userAccountControlAvailable ) {
                            Attribute attr = attrs.get( ACCOUNT_CONTROL );
                            if( attr != null ) {
                                Object uac = attr.get();
                                // The attribute value is parsed as a decimal integer and its
                                // disable bit is tested; a value that does not parse raises
                                // NumberFormatException and ends the search.
                                if( uac != null && ( Integer.parseInt( uac.toString() ) & ACCOUNT_DISABLED ) != 0 ) {
                                    invalidReason = "Disabled";
                                }
                            }
                        }
                        if( userHideFromListAvailable ) {
                            Attribute attr = attrs.get( HIDE_FROM_ADDRESSLISTS );
                            if( attr != null ) {
                                Object uhfl = attr.get();
                                // The hidden check runs after the disable check, so an entry that
                                // is both disabled and hidden is logged as "Hidden".
                                if( uhfl != null && "TRUE".equals( uhfl ) ) {
                                    invalidReason = "Hidden";
                                }
                            }
                        }
                        if( invalidReason.length() == 0 ) {
                            if( fillDataBuffer( attrs, dataBuffer, sr ) ) {
                                // The user name gets the connection's domain prefix after
                                // validation, so lookups and inserts use the same "DOMAIN\name"
                                // form as the stored login keys.
                                dataBuffer[0] = plusDomain( dataBuffer[0] );
                                ReadRecordState recordState = readRecordStateFactory.createLdapReadRecordState( dataImportJob, lso.importName,
                                        lso.startOption, lso.inserten, lso.reaktivieren,
                                        LOGGER, dataBuffer, attrs ).invoke();
                                if( readRecordStateFactory.isFinished( true ) ) {
                                    try {
                                        enumeration.close();
                                    } catch( Exception e ) {
                                    }
                                    return recordState;
                                }
                            } else {
                                LOGGER.debug( "Daten nicht plausibel: " + dataBuffer[0] );
                            }
                        } else {
                            // User Account control
                            Attribute attr = attrs.get( readColumns[0] );
                            if( attr != null ) {
                                dataBuffer[0] = attr.get().toString();
                            } else {
                                dataBuffer[0] = "Unknown";
                            }
                            LOGGER.debug( invalidReason + " Account: " + dataBuffer[0] );
                        }
                    } // inner SearchLoop
                    try { // enum close!
                        enumeration.close();
                    } catch( Exception e ) {
                    }
                    if( readRecordStateFactory.isFinished( false ) ) {
                        return readRecordStateFactory.getLastState();
                    }
                    if( lso.pagedSearch ) {
                        // The server returns the next-page cookie in the response controls; a null
                        // cookie ends the loop for this filter.
                        Control[] controls = ctx.getResponseControls();
                        if( controls != null ) {
                            for( Control control : controls ) {
                                if( control instanceof PagedResultsResponseControl ) {
                                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)control;
                                    cookie = prrc.getCookie();
                                }
                            }
                        }
                        // The next request sends the cookie back with the same page size. This
                        // happens after every page, including the last one.
                        ctx.setRequestControls( new Control[] {new PagedResultsControl( PAGE_SIZE, cookie, true )} );
                    }
                } while( cookie != null );
            }
        }
        return null;
    }

    /**
     * Turns a getUserID result into log text. For example, -2 gives "user already updated", while
     * any ID of 0 or more is printed as a number.
     */
    private String getDisplayableMessage( int id ) {
        if( id < 0 ) {
            switch( id ) {
                case ID_NOT_RELEVANT:
                    return "user is not relevant for this import";
                case ID_INACTIVE:
                    return "user is disabled";
                case ID_ALREADY_TREATED:
                    return "user already updated";
                case ID_UNAVAILABLE:
                    return "user does not exist in hd database";
                default:
                    break;
            }
        }
        return String.valueOf( id );
    }

    /**
     * Converts the given username to UpperCase after adding the domain.
     *
     * @param username the username to convert.
     * @return The username in UpperCase format.
     * @see UserImporter#plusDomain(String)
     */
    protected String uppercasePlusDomain( String username ) {
        // For example, with the connection domain "DOM", "user1" becomes "DOM\USER1", which
        // matches the form of the keys in userLogins.
        username = plusDomain( username );
        return username.toUpperCase();
    }

    /**
     * Adds on the given username the current domain.
     *
     * @param username to extend.
     * @return The username with added domain.
     */
    private String plusDomain( String username ) {
        username = username.replace( '/', '\\' );
        if( username.indexOf( '\\' ) == -1 ) {
            username = getDomain() + username;
        }
        return username;
    }

    /**
     * Returns the current domain for the current import.
     *
     * @return the current domain as readable string.
     */
    private String getDomain() {
        // Returns the domain of the current LDAP connection with a trailing backslash, or "" for
        // SQL imports and for connections without a domain.
        LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();
        if( ldapConn != null && ldapConn.getDomaene() != null && ldapConn.getDomaene().length() > 0 ) {
            return ldapConn.getDomaene() + "\\";
        } else {
            return "";
        }
    }

    protected LdapConnectionInfo getCurrentLdapConnectionInfo() {
        // The connection is looked up in the configuration on every call. It is null for SQL
        // imports or when the name is no longer configured.
        if( importConfigInfo.isLdap() ) {
            LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
            return ldapConns.get( importConfigInfo.getConnectionName() );
        }
        return null;
    }

    /**
     * Reactivates a known inactive account by passing reaktivieren=true to update. On success the
     * account counts as active and found again, so delete leaves it alone, and it uses one more
     * license.
     */
    private void reaktivieren( DataImportJob dataImportJob, String importName, String[] dataBuff ) {
        UserDataSet theUser = getUserDataByName( dataBuff[0] );
        if( update( dataImportJob, importName, dataBuff, theUser.id, true ) ) {
            theUser.active = true;
            theUser.found = true;
            userCount++;
            if( LOGGER.isDebug() ) {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( theUser.id );
                LOGGER.debug( "User: " + dataBuff[0] + " reactivation " + userAccount.isActive() );
            }
        } else {
            LOGGER.debug( "User: " + dataBuff[0] + " no reactivation." );
            dataImportJob.incrementErrorsCount();
        }
    }

    /**
     * Applies a source record to an existing account field by field and writes only the values
     * that differ. Slots that are null are skipped as not configured. It returns false only after
     * an exception or for a locked account that was to be reactivated; fields already written
     * before an exception are not undone.
     */
    private boolean update( DataImportJob dataImportJob, String importName, String[] dataBuff, int usrID, boolean reaktivieren )
            throws IllegalStateException {
        boolean changedFlag = false;

        try {
            UserAccount userAccount = HDUsersAndGroups.getUserAccount( usrID );
            GUID accountId = userAccount.getID();
            if( reaktivieren ) {
                // A locked account is refused before any field is touched, and reaktivieren counts
                // this as an error.
                if( userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null ) {
                    LOGGER.warn( "Account " + accountId.toString() + " is locked and can not be reactivated!" );
                    return false;
                }
                if( !userAccount.isActive() ) {
                    UserManager.getInstance().setUserAccountActive( userAccount.getID() );
                    changedFlag = true;
                    dataImportJob.incrementReactivatedCount();
                }
            }

            String str;
            for( int i = 0; i < DB_COLUMNS.length; i++ ) {
                str = dataBuff[i];
                if( str == null ) { // Daten-Check
                    continue;
                }

                // Values are cut to the field limit. For example, a 120-character Email (index 8,
                // limit 100) keeps its first 100 characters.
                if( str.length() > 0 && DB_COLUMN_SIZES[i] > -1 && str.length() > DB_COLUMN_SIZES[i] ) {
                    str = str.substring( 0, DB_COLUMN_SIZES[i] );
                }
                // UserName
                if( i == USERNAME_POSITION ) {
                    boolean equal = false;
                    // Only logins from the "system" source are compared. When none of them
                    // matches, the source name is added as a new login and the existing logins are
                    // left in place.
                    List<LoginSettings> logins = userAccount.getLoginSettingsFor( "system" );
                    for( LoginSettings ls : logins ) {
                        String loginName = ls.getLoginID();
                        if( normalizeForMap( str ).equals( normalizeForMap( loginName ) ) ) {
                            equal = true;
                            break;
                        }
                    }
                    if( !equal ) {
                        List<LoginSettings> settingsToAdd = new ArrayList<>();
                        settingsToAdd.add( new LoginSettings( "system", str, null ) );

                        List<LoginSettings> settingsToRemove = new ArrayList<>();
                        UserManager.getInstance().updateLoginSettings( accountId, settingsToAdd, settingsToRemove );
                        changedFlag = true;
                    }
                    // The user name is handled as a login only and is never written as a data
                    // field.
                    continue;
                } else if( i == LOCATION_POSITION ) {
                    // An empty location or group value keeps the current setting rather than
                    // resetting it to the default.
                    if( str.length() == 0 ) {
                        continue;
                    }
                    // getGebID may create a new location when the name is unknown, so update can
                    // add master data.
                    int neuerWert = getGebID( str );
                    UserField<Integer> oldLocation = UserManager.getInstance().getField( "location" );
                    if( (Integer)userAccount.getValue( oldLocation ) != neuerWert ) {
                        MutableUserData userData = new MutableUserData();
                        userData.put( oldLocation, Integer.valueOf( neuerWert ) );
                        UserManager.getInstance().updateUserData( accountId, userData );
                        changedFlag = true;
                    }
                } else if( i == USERGROUP_POSITION ) {
                    if( str.length() == 0 ) {
                        continue;
                    }
                    int neuerWert = getBgrID( str );
                    UserField<Integer> oldUsergroup = UserManager.getInstance().getField( "groupid" );
                    if( (Integer)userAccount.getValue( oldUsergroup ) != neuerWert ) {
                        MutableUserData userData = new MutableUserData();
                        userData.put( oldUsergroup, Integer.valueOf( neuerWert ) );
                        UserManager.getInstance().updateUserData( accountId, userData );
                        changedFlag = true;
                    }
                } else {
                    // check email
                    if( i == EMAIL_POSITION ) {
                        try {
                            // An address that fails the check is replaced by "", so a differing
                            // stored address is then cleared rather than kept.
                            UserDataConnectorImpl.checkEmailReceivers( str );
                        } catch( Exception ex ) {
                            LOGGER.error( ex );
                            // Fehlerhafte Mail werden nicht importiert
                            str = "";
                        }
                    }

                    // fix line breaks
                    if( str.contains( "\n" ) ) {
                        // CRLF pairs become two spaces and single LFs become one space. Any
                        // remaining CR or other control character is turned into a space by
                        // testReplacement below.
                        if( str.contains( "\r\n" ) ) {
                            str = str.replaceAll( "\r\n", "  " );
                        } else {
                            str = str.replace( '\n', ' ' );
                        }
                    }
                    // fix disallowed characters
                    str = testReplacement( str );

                    @SuppressWarnings("unchecked")
                    UserField<Object> field = (UserField<Object>)HDFieldLocator.getUserFieldForDBKey( DB_COLUMNS[i] );
                    Object value = userAccount.getValue( field );

                    // A field is written only when it changed, and an empty source value counts as
                    // equal to an unset field.
                    if( !compareEquals( str, value ) ) {
                        MutableUserData userData = new MutableUserData();
                        userData.put( field, str );
                        UserManager.getInstance().updateUserData( accountId, userData );
                        changedFlag = true;
                    }
                }
            }

            // An account updated by this import is claimed by writing its import name, which also
            // moves an account from another import name to this one.
            Object importNameObject = userAccount.getValue( importNameField );
            if( importName != null && !importName.equals( importNameObject ) ) { // Update Imprt-Name
                MutableUserData userData = new MutableUserData();
                userData.put( importNameField, importName );
                UserManager.getInstance().updateUserData( accountId, userData );
                changedFlag = true;
            }
            // The update count goes up once per account, however many fields changed.
            if( changedFlag ) {
                dataImportJob.incrementUpdatedCount();
                userUpdateCounter++;
            }
        } catch( Exception e ) {
            LOGGER.error( e );
            dataImportJob.setError( e.getMessage() );
            return false;
        }
        return true;
    }

    private boolean compareEquals( @Nonnull String str, Object compare ) {
        // Treats an empty source value and a missing stored value as equal, so empty fields are
        // not rewritten on every run.
        if( str.length() == 0 && compare == null ) {
            return true;
        }
        return str.equals( compare );
    }

    /**
     * Replaces every character below 32 with a space; the string is copied only when one is found.
     * For example, "a\tb" becomes "a b".
     */
    private static String testReplacement( @Nonnull String str ) {
        for( int i = 0; i < str.length(); i++ ) {
            if( str.charAt( i ) < 32 ) {
                char[] chars = str.toCharArray();
                for( int n = i; n < chars.length; n++ ) {
                    if( str.charAt( n ) < 32 ) {
                        chars[n] = ' ';
                    }
                }
                return new String( chars );
            }
        }
        return str;
    }

    /**
     * Stores a placeholder (ID -1, inactive) with a copy of the record under its normalized name,
     * so that delete can insert it once licenses become free.
     */
    private void bufferImportableData( String importName, String[] data, DataImportJob dataImportJob ) {
        UserDataSet insertableUser = new UserDataSet( importName );
        if( handleNonImportableUser( insertableUser, data, dataImportJob ) ) {
            userLogins.put( normalizeForMap( data[0] ), insertableUser );
        }
    }

    /**
     * Buffers a record that cannot be imported for lack of licenses. Each call on an entry not yet
     * buffered counts an error and a missing license; it returns true only when the record was
     * copied into bufData.
     */
    private boolean handleNonImportableUser( UserDataSet possibleUser, String[] dataBuffer, DataImportJob dataImportJob ) {
        if( possibleUser.bufData == null ) {
            dataImportJob.incrementErrorsCount();
            lizenzCounter++;
            // Free slots are the accounts held by this import minus the records processed so far.
            // For example, 50 accounts and 45 processed records give 5, and a record is buffered
            // while bufferedData is at most 5.
            int currentAvailable = entrysPerImport.get( possibleUser.importKey ) - dataImportJob.getEntriesCount();
            LOGGER.debug(
                    "User: " + dataBuffer[0] + " buffer data! Unknown Licence count " + currentAvailable + " imported " + entrysPerImport.get(
                            possibleUser.importKey ) );
            if( bufferedData <= currentAvailable ) {
                bufferedData++;
                possibleUser.bufData = new String[dataBuffer.length];
                System.arraycopy( dataBuffer, 0, possibleUser.bufData, 0, dataBuffer.length );
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks if the login is not from this import.
     *
     * @param username to check for login from this import.
     * @return <code>true</code> if the login is not from this import, else <code>false</code>.
     */
    protected boolean loginNotOfThisImport( String username ) {
        // Expects an uppercase key. For example, with domain "DOM\" the key "OTHER\USER1" gives
        // true; without a domain the result is always false.
        String domain = getDomain();
        if( domain.length() > 0 && !username.startsWith( domain.toUpperCase() ) ) {
            return true;
        }
        return false;
    }

    /**
     * Tries the full normalized name first, then the name without the current domain. For example,
     * "DOM\USER1" also finds an account stored under "USER1".
     */
    private UserDataSet getUserDataByName( String name ) {
        String username = normalizeForMap( name );
        UserDataSet theUser = userLogins.get( username );
        if( theUser == null ) {
            String currentDomain = getDomain().toUpperCase();
            if( currentDomain.length() > 0 && username.startsWith( currentDomain ) ) {
                username = username.substring( currentDomain.length() );
                theUser = userLogins.get( username );
            }
        }
        return theUser;
    }

    /**
     * Matches a record to a known account and returns its ID or one of the negative codes. It also
     * stores the record's supervisor value on the account for handleSupervisedGroups.
     */
    private int getUserID( String[] dataBuffer, String importName ) {
        UserDataSet theUser = getUserDataByName( dataBuffer[0] );
        if( theUser == null ) {
            return ID_UNAVAILABLE;
        }

        theUser.setSupervisionGroup( dataBuffer[SUPERVISOR_POSITION] );

        // Accounts that belong to this import or to no import can be matched. The first match
        // marks the account as found; a second record with the same name gets ID_ALREADY_TREATED.
        if( importName.equals( theUser.importKey ) || theUser.importKey.length() == 0 ) {
            if( theUser.active && !theUser.found ) {
                theUser.found = true;
                return theUser.id;
            } else if( theUser.active && theUser.found ) {
                return ID_ALREADY_TREATED; // user kann nicht eindeutig identifiziert werden.
            } else {
                return ID_INACTIVE; // User inaktiv
            }
        } else {
            // Active accounts of another import are left alone. Inactive ones report ID_INACTIVE
            // and may still be reactivated when reactivation is enabled.
            if( theUser.active ) {
                return ID_NOT_RELEVANT; // UserImportName passt nicht
            } else {
                return ID_INACTIVE; // User inaktiv
            }
        }
    }

    /**
     * Deactivates every active account of this import that was not found in this run; support
     * staff are included only when supporterLoeschen is set. Afterwards the freed licenses are
     * used for records buffered during the run.
     */
    private void delete( DataImportJob dataImportJob, boolean supporterLoeschen, String importName ) throws SQLException {
        UserManager.getInstance();
        for( Map.Entry<String, UserDataSet> e : userLogins.entrySet() ) {
            UserDataSet currentUser = e.getValue();
            // Aktiver User, nicht gefunden, passender Importname, Supporter oder Supporterloeschen
            if( currentUser.active && !currentUser.found && importName.equals( currentUser.importKey ) && ( !currentUser.supporter
                    || supporterLoeschen ) ) {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( currentUser.id );
                // An account with its only login in a different domain is released rather than
                // deactivated: its import name is cleared and it stays active.
                if( currentUser.loginCount == 1 && loginNotOfThisImport( e.getKey() ) ) {
                    // Login gehört nicht zu diesem Import: User-Account bleibt aktiv, nur der Importname wird entfernt
                    MutableUserData userData = new MutableUserData();
                    userData.put( importNameField, "" );
                    UserManager.getInstance().updateUserData( userAccount.getID(), userData );
                    continue;
                }
                // Supervisor memberships are removed before the account is made inactive, and each
                // removal is counted on the job.
                for( UserGroupVOManager.SupervisorMemberShip sms : currentUser.getSupervisorMemberShips() ) {
                    UserGroupVOManager.getInstance().removeSupervisorMemberShip( sms.getUserID(), sms.getGroupID() );
                    dataImportJob.incrementDeletedSupervisorsCount();
                }
                UserManager.getInstance().setUserAccountInactive( userAccount.getID() );
                dataImportJob.incrementDeletedCount();
                userCount--;
                currentUser.active = false;
            }
        }
        // Durch das Löschen frei gewordene Lizenzen für gepufferte Benutzer verwenden
        if( dataImportJob.getEntriesDeleted() > 0 ) {
            LOGGER.info( "Von " + userCount + " Benutzern wurden " + dataImportJob.getEntriesDeleted() + " gelöscht!" );
            // The buffered records are retried only when some errors were counted, active accounts
            // are below the license maximum and that maximum is not -1.
            if( dataImportJob.getEntriesError() > 0 && userCount < HdLicenseObserver.getMaxUsers() && HdLicenseObserver.getMaxUsers() != -1 ) {
                for( Map.Entry<String, UserDataSet> e : userLogins.entrySet() ) {
                    UserDataSet currentUser = e.getValue();
                    if( currentUser.bufData != null ) {
                        // A placeholder with ID -1 stands for a new user and is inserted; any
                        // other ID is an existing inactive account and is reactivated.
                        if( currentUser.id == -1 ) {
                            insert( dataImportJob, importName, currentUser.bufData, 0 );
                            // insert stores a new data set under the same key, so it is read again
                            // to check whether the user is now active.
                            currentUser = userLogins.get( e.getKey() );
                        } else {
                            reaktivieren( dataImportJob, importName, currentUser.bufData );
                        }
                        // Only a record that ended up active takes back its earlier error and
                        // missing license.
                        if( currentUser.active ) {
                            dataImportJob.decrementErrorsCount();
                            lizenzCounter--;
                        }
                        currentUser.bufData = null;
                        // Stops as soon as the active accounts reach the license maximum again.
                        if( userCount == HdLicenseObserver.getMaxUsers() ) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings each found account's supervisor memberships in line with the group names in its
     * supervisor column. Memberships already in place are kept, new ones are added, and
     * memberships this import created that are no longer listed are removed.
     */
    private void handleSupervisedGroups( DataImportJob dataImportJob, String importName ) {
        int count = 0;
        for( Map.Entry<String, UserDataSet> e : userLogins.entrySet() ) {
            UserDataSet currentUser = e.getValue();
            // count is increased for each entry but not used afterwards.
            count++;
            // Aktiver User, gefunden und Supervisor-Daten vorhanden
            if( currentUser.active && currentUser.found && currentUser.hasSupervisorData() ) {
                // User ist als Supervisor klassifiziert aus Datenbank / Ldap
                if( currentUser.getSupervisionGroup() != null && currentUser.getSupervisionGroup().length() > 0 ) {
                    // The column may list several group names separated by ';' or ','. For
                    // example, "Sales; Support" yields "Sales" and " Support", which are trimmed
                    // and lowercased before the lookup.
                    StringTokenizer tokens = new StringTokenizer( currentUser.getSupervisionGroup(), ";," );
                    while( tokens.hasMoreTokens() ) {
                        String token = tokens.nextToken();
                            int bgrID = benutzergruppen.get( token.trim().toLowerCase() );
                            // Unknown group names give -1 and are skipped; no group is created
                            // here.
                            if( bgrID > -1 ) {
                                List<UserGroupVOManager.SupervisorMemberShip> smsList = currentUser.getSupervisorMemberShips();
                                Optional<UserGroupVOManager.SupervisorMemberShip> findFirst = smsList.stream().filter(
                                        s -> s.getGroupID() == bgrID && s.getUserID() == currentUser.id ).findFirst();
                                if( findFirst.isPresent() ) {
                                    UserGroupVOManager.SupervisorMemberShip sms = findFirst.get();
                                    //wenn die Gruppe bereits einen Supervisor hat, dieser aber nicht vom Import kommt -> trotzdem abspeichern für den Import
                                    if( !importName.equals( sms.getSource() ) && ( sms.getSource() == null || sms.getSource().length() == 0 ) ) {
                                        UserGroupVOManager.getInstance().addOrUpdateSupervisorMemberShip( currentUser.id, bgrID, importName );
                                    }
                                    LOGGER.debug( "User " + currentUser.id + " is already supervisor from usergroup " + token );
                                    // Quelle anpassen bzw bestehende Freigabe übernehmen
                                    smsList.remove( sms );
                                } else {
                                    LOGGER.info( "Add User " + currentUser.id + " as supervisor to usergroup " + token );
                                    UserGroupVOManager.getInstance().addOrUpdateSupervisorMemberShip( currentUser.id, bgrID, importName );
                                    dataImportJob.incrementAddedSuperviorsCount();
                                }
                            }
                    }
                }
                // Restliche Gruppen sind nicht mehr auf der Supervisor-Liste und müssen entfernt werden
                currentUser.setSupervisionGroup( null );
                for( UserGroupVOManager.SupervisorMemberShip sms : currentUser.getSupervisorMemberShips() ) {
                    // Only memberships created by this import are removed; others stay in place.
                    if( importName.equals( sms.getSource() ) ) {
                        LOGGER.info( "Remove User " + currentUser.id + " as supervisor from usergroup " + sms.getGroupID() );
                        UserGroupVOManager.getInstance().removeSupervisorMemberShip( sms.getUserID(), sms.getGroupID() );
                        dataImportJob.incrementDeletedSupervisorsCount();
                        // only supervisor memberships maintained by this import are deleted
                    }
                }
                currentUser.getSupervisorMemberShips().clear();
            }
        }
    }

    /**
     * Creates a new account from a record. Configured non-empty fields are set, location and group
     * names become IDs (created if needed), the user name becomes the "system" login, and the
     * default language and import name are added. The new account is registered as found so later
     * duplicates and delete treat it correctly.
     */
    private void insert( DataImportJob dataImportJob, String importName, String[] dataBuff, int version ) {

        MutableUserData userData = new MutableUserData();
        // The default location is set first, so a record without a location value still gets one;
        // a configured location value overwrites it below.
        userData.put( (UserField<Object>)HDFieldLocator.getUserFieldForDBKey( "GebID" ), standardGeb );
        for( int i = 0; i < DB_COLUMNS.length; i++ ) {
            String str = dataBuff[i];
            // An invalid address is logged and replaced by "", which the length check below then
            // skips.
            if( i == EMAIL_POSITION && str != null ) { // Check email
                try {
                    UserDataConnectorImpl.checkEmailReceivers( str );
                } catch( Exception ex ) {
                    LOGGER.error( ex );
                    // Fehlerhafte Mail werden nicht importiert
                    str = "";
                }
            }
            if( str != null && str.length() > 0 ) {
                if( DB_COLUMN_SIZES[i] > -1 && str.length() > DB_COLUMN_SIZES[i] ) {
                    str = str.substring( 0, DB_COLUMN_SIZES[i] );
                }
                if( i == LOCATION_POSITION ) {
                    userData.put( (UserField<Object>)HDFieldLocator.getUserFieldForDBKey( UserImporter.DB_COLUMNS[i] ), getGebID( str ) );
                } else if( i == USERGROUP_POSITION ) {
                    userData.put( (UserField<Object>)HDFieldLocator.getUserFieldForDBKey( UserImporter.DB_COLUMNS[i] ), getBgrID( str ) );
                } else if( i != USERNAME_POSITION ) {
                    // Text fields go through testReplacement, which turns line breaks and other
                    // control characters into spaces.
                    userData.put( (UserField<Object>)HDFieldLocator.getUserFieldForDBKey( UserImporter.DB_COLUMNS[i] ), testReplacement( str ) );
                }
            }
        }

        userData.put( (UserField<Object>)( HDFieldLocator.getUserFieldForDBKey( "SprID" ) ), standardSprache );
        userData.put( (UserField<Object>)( HDFieldLocator.getUserFieldForDBKey( "ImpName" ) ), importName );

        LoginSettings loginSettings = new LoginSettings( "system", dataBuff[USERNAME_POSITION], null );

        UserAccount userAccount = UserManager.getInstance().createUserAccount( UserAccountType.Standard, userData, loginSettings );

        //Statistik auf neuen User setzen
        newUserCounter++;
        userCount++;
        dataImportJob.incrementAddedCount();

        String userName = dataBuff[USERNAME_POSITION];
        // The key gets the domain prefix and is uppercased to match the keys built from existing
        // logins.
        String normalizedUsername = uppercasePlusDomain( userName );
        // One login and found=true mark the new account as already matched, so a second record
        // with the same name gets ID_ALREADY_TREATED and delete does not deactivate it.
        UserDataSet theUser = new UserDataSet( userAccount, importName, 1 );
        theUser.setSupervisionGroup( dataBuff[SUPERVISOR_POSITION] );
        theUser.found = true;
        userLogins.put( normalizedUsername, theUser );
    }

    /**
     * Resolves a location name to its ID without regard to case, so "Hall" and "hall" share one
     * location. An unknown name creates a new location and caches its ID; a database error falls
     * back to the default location.
     */
    private int getGebID( String name ) {
        if( !locationDaten || name == null ) {
            return standardGeb;
        }
        int id = locations.get( name.toLowerCase() );
        // Names missing from the map read as -1. The empty name is mapped to the default by
        // fetchStartData, so it never creates a location.
        if( id == -1 ) {
            try {
                id = LocationManager.getInstance().add( new LocationVO( -1, name, null, null, null, 0, false ) );
                locations.put( name.toLowerCase(), id );
            } catch( SQLException sql ) {
                LOGGER.error( sql );
                return standardGeb;
            }
            locationInsertCounter++;
            return id;
        } else {
            return id;
        }
    }

    /**
     * Same approach as getGebID for user groups. An unknown name creates a group, an empty name
     * maps to group 0, and a database error falls back to standardBenGr.
     */
    private int getBgrID( String name ) {
        if( !benutzerGruppenDaten || name == null ) {
            return standardBenGr;
        }
        int id = benutzergruppen.get( name.toLowerCase() );
        if( id == -1 ) {
            try {
                id = UserGroupVOManager.getInstance().add( new UserGroupVO( -1, name, 0, 0, false ) );
                benutzergruppen.put( name.toLowerCase(), id );
            } catch( SQLException sql ) {
                LOGGER.error( sql );
                return standardBenGr;
            }
            bgrInsertCounter++;
            return id;
        } else {
            return id;
        }
    }

    /**
     * Fills the buffer from an LDAP entry. "dnX" takes the entry name plus the context suffix; any
     * other attribute takes its first value after LdapFormatHandler; a missing attribute gives "".
     * A read error leaves null, which update and insert skip.
     */
    private boolean fillDataBuffer( Attributes attrs, String[] buf, SearchResult sr ) {
        for( int i = 0; i < readColumns.length; i++ ) {
            if( readColumns[i].length() > 0 ) {
                String str = null;
                try {
                    if( needSpezialDN && "dnX".equals( readColumns[i] ) ) {
                        if( spezialDNadd == null ) {
                            str = sr.getName();
                        } else {
                            str = sr.getName() + spezialDNadd;
                        }
                    } else {
                        Attribute attr = attrs.get( readColumns[i] );
                        if( attr != null ) {
                            str = attr.get().toString();
                            str = LdapFormatHandler.handleLdapFormat( readColumns[i], str );
                        } else {
                            str = "";
                        }
                    }
                    buf[i] = str;
                } catch( Throwable e ) {
                    buf[i] = null;
                    LOGGER.error( e );
                }
            }
        }
        // The fallback surname attribute is used only when the surname slot is null, meaning it is
        // not configured or failed to read; a missing attribute gives "" and does not trigger it.
        if( defaultSnColumn.length() > 0 && buf[SURNAME_POSITION] == null ) {
            try {
                Attribute attr = attrs.get( defaultSnColumn );
                if( attr != null ) {
                    buf[SURNAME_POSITION] = attr.get().toString();
                }
            } catch( Exception e ) {
                LOGGER.error( e );
            }
        }

        return checkUser( buf );
    }

    private boolean checkUser( String[] buf ) {
        return FieldImportRules.areUserNamesValid( readColumns, buf );
    }

    /**
     * Turns the configured selection into readColumns and attrListe and sets the flags derived
     * from them. It throws IllegalStateException when no column is selected at all.
     */
    private void setImportOptions( UserImportConfigInfo userImportConfigInfo, boolean ldap ) throws SQLException, IllegalStateException {
        String supervisorColumn = userImportConfigInfo.getSupervisorColumn();
        supervisorDaten = supervisorColumn != null && supervisorColumn.length() > 0;
        if( supervisorDaten ) {
            // The supervisor column is kept outside the "<>" list and placed at index 16 directly.
            readColumns[SUPERVISOR_POSITION] = supervisorColumn;
        }

        char[] chs = userImportConfigInfo.getSelektionList().toCharArray();
        int start = 0;
        int index = 0;
        // Splits on "<>". For example, "a<>b<>c" gives readColumns[0]="a" and [1]="b" inside the
        // loop, and "c" is then taken from the rest. At most 16 parts are taken, and the 16th
        // keeps the whole rest of the string.
        for( int i = 0; i < chs.length - 1; i++ ) {
            if( chs[i] == '<' && chs[i + 1] == '>' ) {
                readColumns[index++] = new String( chs, start, i - start );
                start = i + 2;
            }
            if( index == DB_COLUMNS.length - 1 ) {
                readColumns[index] = new String( chs, start, chs.length - start );
                break;
            }
        }
        if( index < DB_COLUMNS.length - 1 ) {
            readColumns[index] = new String( chs, start, chs.length - start );
        }

        Vector<String> vec = new Vector<>();
        locationDaten = readColumns[LOCATION_POSITION].length() > 0;
        benutzerGruppenDaten = readColumns[USERGROUP_POSITION].length() > 0;

        for( int i = 0; i < readColumns.length; i++ ) {
            if( readColumns[i].length() <= 0 ) {
                continue;
            }
            // Duplicate names are requested only once. "dnX" is never requested because it is
            // built from the entry name and only sets needSpezialDN.
            if( vec.indexOf( readColumns[i] ) == -1 && !readColumns[i].equals( "dnX" ) ) {
                vec.addElement( readColumns[i] );
            } else if( readColumns[i].equals( "dnX" ) ) {
                needSpezialDN = true;
            }
        }
        if( ldap ) {
            LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();
            // LDAP
            Vector<String> data = new Vector<>();
            try {
                // The schema scan tells which optional attributes exist. A version attribute,
                // userAccountControl and the hide flag are requested only when the directory has
                // them; a naming error skips all three.
                getLdapAttributs( data, ldapConn, "organizationalPerson", userImportConfigInfo.isUseUserSyntax(), userImportConfigInfo.getUserSyntax() );
                if( data.contains( "Object-Version" ) ) {
                    objVersionString = "Object-Version";
                } else if( data.contains( "uSNChanged" ) ) {
                    objVersionString = "uSNChanged";
                }
                if( objVersionString != null ) {
                    vec.addElement( objVersionString );
                }
                if( data.contains( ACCOUNT_CONTROL ) ) {
                    vec.addElement( ACCOUNT_CONTROL );
                    userAccountControlAvailable = true;
                }
                if( data.contains( HIDE_FROM_ADDRESSLISTS ) ) {
                    vec.addElement( HIDE_FROM_ADDRESSLISTS );
                    userHideFromListAvailable = true;
                }
            } catch( NamingException e ) {
                LOGGER.error( e );
            }
        }

        defaultSnColumn = userImportConfigInfo.getDefaultSnColumn();
        // The fallback surname attribute is requested as well, unless it is already in the list.
        if( defaultSnColumn.length() > 0 && vec.indexOf( defaultSnColumn ) == -1 ) {
            vec.addElement( defaultSnColumn );
        }

        attrListe = new String[vec.size()];

        for( int i = 0; i < vec.size(); i++ ) {
            attrListe[i] = vec.elementAt( i );
        }
        if( attrListe.length == 0 ) {
            throw new IllegalStateException( "Keine Attribute für den Import ausgewählt!" );
        }
    }

    /**
     * Loads the state a run works against: every account with a system login, indexed by login,
     * and the location and group name maps, if needed, with the current supervisor memberships
     * attached to their accounts.
     */
    private void fetchStartData( UserManager manager, String currentImpName ) throws SQLException {
        entrysPerImport = new StringIntHashMap();
        userLogins = new HashMap<>();
        importNameField = manager.getField( "importname" );

        AndSearchExpression and = new AndSearchExpression();
        // The condition "loginsettings greater than empty" selects the accounts to index;
        // handleData stores each one under its system logins.
        and.add( new SearchCondition( "loginsettings", SearchCondition.SearchTermOperator.GT, "" ) );
        List<UserIterator.AccountLogins> accountLoginsList = new UserIterator().getUserSystemLogins( manager, and );
        for( UserIterator.AccountLogins accountLogins : accountLoginsList ) {
            handleData( accountLogins );
        }

        standardSprache = "xx";
        standardGeb = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
        if( locationDaten ) {
            locations = new StringIntHashMap();
            List<LocationVO> locationVOs = LocationManager.getInstance().getAll( false );
            for( LocationVO locationVO : locationVOs ) {
                String name = locationVO.getDisplayValue();
                if( name != null ) {
                    locations.put( name.toLowerCase(), locationVO.getId() );
                }
            }
            // Maps the empty name to the default location, so that getGebID does not create a
            // location for an empty value.
            locations.put( "", standardGeb );
        } else {
            locations = null;
        }
        if( benutzerGruppenDaten || supervisorDaten ) {
            benutzergruppen = new StringIntHashMap();
            List<UserGroupVO> usergroupVOs = UserGroupVOManager.getInstance().getAll( false );
            for( UserGroupVO usergroupVO : usergroupVOs ) {
                String name = usergroupVO.getDisplayValue();
                if( name != null ) {
                    benutzergruppen.put( name.toLowerCase(), usergroupVO.getId() );
                }
            }
            // Maps the empty name to group 0 for the same reason.
            benutzergruppen.put( "", 0 );
        } else {
            benutzergruppen = null;
        }
        if( supervisorDaten ) {
            // Memberships are reloaded from the database so that the sync compares against current
            // data, not cached data.
            UserGroupVOManager.getInstance().reloadFromDatabase();
            List<UserGroupVOManager.SupervisorMemberShip> memberShips = UserGroupVOManager.getInstance().getAllSupervisorMemberShips();
            for( UserGroupVOManager.SupervisorMemberShip sms : memberShips ) {
                UserAccount ua = HDUsersAndGroups.getUserAccount( sms.getUserID() );
                // Only the first "system" login found in userLogins receives the membership, so it
                // is attached to a data set once.
                for( LoginSettings login : ua.getLoginSettings() ) {
                    if( "system".equals( login.getLoginSource() ) ) {
                        UserDataSet uds = getUserDataByName( login.getLoginID() );
                        if( uds != null ) {
                            uds.addSupervisorDataSet( sms );
                            break; // nur der erste gefundene Login-Name aus der Systemquelle erhält die Mitgliedschaft
                        }
                    }
                }
            }
        }
        standardBenGr = 0;
    }

    /**
     * Stores the given user account under its system logins for further processing.
     *
     * @param accountLogins contains login and account data.
     */
    public void handleData( UserIterator.AccountLogins accountLogins ) {
        // Registers one existing account. Active accounts raise userCount and the count of their
        // import name, and the data set is stored under each normalized system login or under
        // "UsrID" plus the ID when there is none.
        UserAccount userAccount = accountLogins.getUserAccount();
        List<UserIterator.LoginData> systemLogins = accountLogins.getSystemLogins();
        UserDataSet currentUser = new UserDataSet( userAccount, userAccount.getValue( importNameField ), systemLogins.size() );
        if( userAccount.isActive() ) {
            userCount++;
            if( currentUser.importKey != null && currentUser.importKey.length() > 0 ) {
                int count = entrysPerImport.get( currentUser.importKey );
                if( count == -1 ) {
                    count = 1;
                } else {
                    count++;
                }
                entrysPerImport.put( currentUser.importKey, count );
            }
        }
        if( systemLogins.size() > 0 ) {
            for( UserIterator.LoginData systemLogin : systemLogins ) {
                userLogins.put( systemLogin.getNormalizedUserName(), currentUser );
            }
        } else {
            userLogins.put( "UsrID" + currentUser.id, currentUser );
        }
    }

    /**
     * For example, "dom/user1" becomes "DOM\USER1". Unlike plusDomain, no domain is added.
     */
    private String normalizeForMap( String userName ) {
        return userName.toUpperCase().replace( '/', '\\' );
    }

    /* Ldap-Attribute, die immer als Hauptattribute gelten */
    private static void insertLDAPmainAttributes( StringIntHashMap mainAttributes ) {
        mainAttributes.put( "uid", 0 );
        mainAttributes.put( "sAMAccountName", 0 );
        mainAttributes.put( "cn", 0 );
        mainAttributes.put( "sn", 0 );
        mainAttributes.put( "givenName", 0 );
        mainAttributes.put( "l", 0 );
        mainAttributes.put( "dn", 0 );
        mainAttributes.put( "distinguishedName", 0 );
        mainAttributes.put( "ou", 0 );
        mainAttributes.put( "personalTitle", 0 );
        mainAttributes.put( "manager", 0 );
        mainAttributes.put( "telephoneNumber", 0 );
        mainAttributes.put( "office", 0 );
        mainAttributes.put( "physicalDeliveryOfficeName", 0 );
        mainAttributes.put( "department", 0 );
        mainAttributes.put( "mail", 0 );
        mainAttributes.put( ACCOUNT_CONTROL, 0 );
        mainAttributes.put( HIDE_FROM_ADDRESSLISTS, 0 );
    }

    /**
     * Returns false for any control character other than line feed and carriage return. For
     * example, "a\nb" passes and "a\tb" fails.
     */
    private static boolean testStringChars( String data ) {
        for( int i = 0; i < data.length(); i++ ) {
            if( data.charAt( i ) < 32 ) {
                if( data.charAt( i ) != '\n' && data.charAt( i ) != '\r' ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans the directory entries matched by the user syntax, or by the object class filter, and
     * appends to attibutesBuffer the attribute names that look suitable for import. Each attribute
     * gets statistics and up to 10 distinct preview values, and unsuitable non-main attributes are
     * dropped. The result is cached statically for a short time.
     */
    @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "The LDAP statement is created internally")
    public static void getLdapAttributs( Vector<String> attibutesBuffer, LdapConnectionInfo ldapConnectionInfo, String objectClass, boolean useUserSyntax,
            String userSyntax ) throws NamingException {

        String dataBufferKey = ldapConnectionInfo.getHost() + ldapConnectionInfo.getSearchContext() + objectClass
                + ( useUserSyntax ? userSyntax : "" );

        ArrayList<String> attributes;

        // The cached list is reused only for the same host, context, object class and syntax, and
        // only within ATTRIBUTE_BUFFER_TIME (10 s) of the last scan.
        if( bufferdAttributes != null && dataBufferKey.equals( bufferKey ) && lastRequested > System.currentTimeMillis() - ATTRIBUTE_BUFFER_TIME ) {
            attributes = bufferdAttributes;
        } else {

            attributes = new ArrayList<>();
            boolean foundDN = false;
            String[] searchItems = useUserSyntax && userSyntax != null && !userSyntax.isEmpty() ? getUserDefinedSyntax( userSyntax )
                    : new String[] {
                                     "objectClass=" + ( objectClass == null || objectClass.isEmpty() ? "organizationalPerson" : objectClass )};
            StringIntHashMap mainAttributes = new StringIntHashMap();
            insertLDAPmainAttributes( mainAttributes );

            int count = 0;
            String attrValue = null;
            String additional = null;
            CIHashMap columnStatistik = new CIHashMap();
            Hashtable<String, String[]> columnPreview = new Hashtable<>();
            NamingEnumeration<SearchResult> enumeration = null;
            DirContext ctx = LdapUtilities.getDirContext( ldapConnectionInfo );

            String[] searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConnectionInfo.getSearchContext() );

            for( String searchContext : searchContextValues ) {
                if( searchContext.length() > 0 ) {
                    // When an entry has no DN attribute, a "dnX" pseudo-attribute is built from
                    // its relative name plus ",<context>".
                    additional = "," + searchContext;
                } else {
                    additional = null;
                }
                for( String searchItem : searchItems ) {
                    LOGGER.debug( "Suche: " + searchItem );
                    try {

                        boolean searchSuccess = true;
                        try {
                            // A failed search or an empty result skips this filter rather than
                            // ending the scan.
                            enumeration = ctx.search( searchContext, searchItem, LdapUtilities.getSearchControls( null ) );
                            searchSuccess = enumeration.hasMore();
                        } catch( NamingException ex ) {
                            searchSuccess = false;
                        }

                        while( searchSuccess ) {
                            count++; // Bearbeitete Objekte
                            Attributes attrs = null;
                            SearchResult si = enumeration.nextElement();
                            attrs = si.getAttributes();
                            NamingEnumeration<String> attrIds = attrs.getIDs();
                            boolean doAgain = attrIds.hasMore();
                            while( doAgain ) {
                                String attrName = attrIds.next();
                                // SpezialAttribute
                                if( attrName.equalsIgnoreCase( "distinguishedName" ) || attrName.equalsIgnoreCase( "dn" ) ) {
                                    LOGGER.debug( attrs.get( attrName ).get().toString() );
                                    foundDN = true;
                                }
                                String[] previewVals;
                                int[] statistics;
                                if( ( previewVals = columnPreview.get( attrName ) ) == null ) {
                                    previewVals = new String[10];
                                    // Slots: 0 entries with the attribute, 1 total values, 2
                                    // entries with several values, 3 total value length, 4 entries
                                    // with unprintable characters, 5 number of stored previews.
                                    statistics = new int[6]; // 0 ObjectsFound, 1
                                    // AttributCount, 2 keinEindeutig, 3
                                    // Attributelaenge, 4 Zeichenfehler, 5
                                    // CountValues);
                                    for( int n = 0; n < 10; n++ ) {
                                        previewVals[n] = null;
                                        if( n < 6 ) {
                                            statistics[n] = 0;
                                        }
                                    }
                                    columnPreview.put( attrName, previewVals );
                                    columnStatistik.put( attrName, statistics );
                                } else {
                                    statistics = columnStatistik.get( attrName );
                                }
                                // After one character error in a non-main attribute, its values
                                // are no longer counted and its previews are cleared; that
                                // attribute is dropped below anyway.
                                if( statistics[4] != 0 && mainAttributes.get( attrName ) == -1 ) {
                                    // statistik loeschen regel-Check
                                    if( previewVals[0] != null ) {
                                        for( int n = 0; n < 10; n++ ) {
                                            previewVals[n] = null;
                                        }
                                    }
                                } else {
                                    int attributeCount = attrs.get( attrName ).size();
                                    statistics[0]++; // Anzahl OBJEKTE
                                    statistics[1] += attributeCount; // Anzahl ATTR
                                    // A multi-valued main attribute logs all its values; a
                                    // non-main one uses its first value. Either way the attribute
                                    // counts as not unique.
                                    if( attributeCount > 1 ) { // Mehrwertig
                                        if( mainAttributes.get( attrName ) > -1 ) {
                                            Attribute attrCN = attrs.get( "cn" );
                                            LOGGER.debug( "cn: " + ( attrCN != null ? attrCN.get().toString() : "null" ) );
                                            LOGGER.debug( " Nicht Eindeutiges Attribut " + attrName + ":" );
                                            for( int x = 0; x < attributeCount; x++ ) {
                                                attrValue = attrs.get( attrName ).get( x ).toString();
                                                LOGGER.debug( "-" + attrValue );
                                            }
                                        } else { // Verwende Dann Erstattribute
                                            attrValue = attrs.get( attrName ).get().toString();
                                        }
                                        statistics[2] += 1;
                                    } else {
                                        if( attributeCount == 1 ) { // Einwertig
                                            attrValue = attrs.get( attrName ).get().toString();
                                        } else {
                                            attrValue = "";
                                        }
                                    }
                                    statistics[3] += attrValue.length(); // Laenge
                                    // Only the first 50 characters are kept for the preview and
                                    // the character test, while the length statistic uses the full
                                    // length.
                                    if( attrValue.length() > 50 ) { // max 50
                                        attrValue = attrValue.substring( 0, 50 );
                                    }
                                    if( !testStringChars( attrValue ) ) { // Test auf
                                        // Zeichen
                                        if( mainAttributes.get( attrName ) > -1 ) {
                                            LOGGER.debug( attrName + " enthält nicht darstellbare Zeichen!" );
                                        }
                                        statistics[4] += 1; // Zeichenfehler
                                    }
                                    if( statistics[5] < 10 ) {
                                        int index;
                                        // Linear search among the stored previews, so only
                                        // distinct values are added, up to 10.
                                        for( index = 0; index < statistics[5] && !attrValue.equals( previewVals[index] ); index++ ) {
                                            ;
                                        }
                                        if( index == statistics[5] ) {
                                            previewVals[statistics[5]++] = attrValue;
                                        }
                                    }
                                }
                                try {
                                    doAgain = attrIds.hasMore();
                                } catch( NamingException ex ) {
                                    doAgain = false;
                                }
                            } // INNER while
                            attrIds.close();
                            // foundDN is never reset, so after the first entry with a DN attribute
                            // no later entry adds to "dnX".
                            if( !foundDN ) {
                                String dn;
                                if( additional == null ) {
                                    dn = si.getName();
                                } else {
                                    dn = si.getName() + additional;
                                }
                                String[] previewVals;
                                int[] statistics;
                                if( ( previewVals = columnPreview.get( "dnX" ) ) == null ) {
                                    previewVals = new String[10];
                                    statistics = new int[6];
                                    for( int n = 0; n < 10; n++ ) {
                                        previewVals[n] = null;
                                        if( n < 6 ) {
                                            statistics[n] = 0;
                                        }
                                    }
                                    columnPreview.put( "dnX", previewVals );
                                    columnStatistik.put( "dnX", statistics );
                                } else {
                                    statistics = columnStatistik.get( "dnX" );
                                }
                                statistics[0]++; // Anzahl OBJEKTE
                                statistics[1]++; // Anzahl ATTR
                                // Mehrwertig ist in der Vergabe ausgeschlossen
                                statistics[3] += dn.length(); // Laenge

                                if( statistics[5] < 10 ) {
                                    if( dn.length() > 50 ) { // max 50
                                        dn = dn.substring( 0, 50 );
                                    }
                                    previewVals[statistics[5]++] = dn;
                                }
                            }
                            try {
                                searchSuccess = enumeration.hasMore();
                            } catch( NamingException ex ) {
                                searchSuccess = false;
                            }
                        } // OUTER while

                        if( searchSuccess ) {
                            enumeration.close();
                        }
                    } catch( NamingException e ) {
                        LOGGER.error( e );
                    }
                } // for searchItems
            }
            // for contexts
            try {
                ctx.close();
            } catch( Throwable e ) {
            }
            LOGGER.debug( "Untersuchte Objekte: " + count );

            Enumeration<String> enumCols = columnPreview.keys();
            while( enumCols.hasMoreElements() ) {

                String key = enumCols.nextElement();
                String[] previewVals = columnPreview.get( key );
                int[] statistics = columnStatistik.get( key );
                // Percentage of scanned entries that have the attribute; for example, 30 of 120
                // gives 25. It is used only in the log line.
                int relativeHaeufigkeit = statistics[0] * 100 / count;

                boolean isMainAttr = mainAttributes.get( key ) != -1;
                // Keine Zeichenfehler
                if( statistics[4] != 0 && !isMainAttr ) {
                    LOGGER.debug( "Attribut: " + key + " enthält nicht darstellbare Sonderzeichen!" );
                    continue;
                }
                // Keine Mehrwertigkeit(Ok)
                if( statistics[2] != 0 && !isMainAttr ) {
                    LOGGER.debug( "Attribut: " + key + " ist nicht eindeutig!" );
                    continue;
                }
                // enhaelt zuviele geklammerte Strings
                int differntValueCount = 0;
                int geschweiftKlammer = 0;
                int eckKlammer = 0;
                for( int i = 0; i < 10; i++ ) {
                    if( previewVals[i] == null ) {
                        break;
                    }

                    if( previewVals[i].length() > 0 ) {
                        if( previewVals[i].charAt( 0 ) == '{' ) {
                            geschweiftKlammer++;
                        }
                        if( previewVals[i].charAt( 0 ) == '[' ) {
                            eckKlammer++;
                        }
                    }
                    differntValueCount++;
                }
                // A non-main attribute whose previews all start with '{', or all with '[', is left
                // out. For example, previews "{a}" and "{b}" give 2 of 2.
                if( !isMainAttr && ( geschweiftKlammer == differntValueCount || eckKlammer == differntValueCount ) ) {
                    LOGGER.debug( "Attribut: " + key + " scheint nicht für Import geeignet!" );
                    continue;
                }

                LOGGER.debug( key + " ist OK Haeufikeit: " + relativeHaeufigkeit + "% mehrfach: " + statistics[2]
                                         + " Durchschnitt-Laenge: " + ( statistics[3] / statistics[0] ) + " Zeichenfehler: " + statistics[4] );
                attributes.add( key );
                Vector<String> pevVals = new Vector<>();
                for( int i = 0; i < 10; i++ ) {
                    if( previewVals[i] == null ) {
                        break;
                    }

                    pevVals.addElement( previewVals[i] );
                }
            }
            // The result is stored statically, so concurrent callers share and overwrite the same
            // cache.
            bufferKey = dataBufferKey;
            bufferdAttributes = attributes;
            lastRequested = System.currentTimeMillis();
        }
        // Names are appended, so any entries already in the caller's vector stay in place.
        attibutesBuffer.addAll( attributes );
    }

    // Standardsuch-Syntax
    private String[] getSearchQuery() {
        // Builds the default filter. For example, ldapAndSyntax "department=IT" is wrapped as
        // "(department=IT)" and gives "(&(objectClass=organizationalPerson)(department=IT))"; an
        // empty value gives only the object class filter.
        String additionalSyntax = importConfigInfo.getLdapAndSyntax();
        if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' ) {
            additionalSyntax = "(" + additionalSyntax + ")";
        }
        LOGGER.debug( "ldapAndSyntax: " + additionalSyntax );

        String[] result;
        result = new String[1];
        if( additionalSyntax.length() > 0 ) {
            result[0] = "(&(objectClass=organizationalPerson)" + additionalSyntax + ")";
        } else {
            result[0] = "(objectClass=organizationalPerson)";
        }
        return result;
    }

    /**
     * Each line of the input becomes one filter after trimming, and lines starting with "//" are
     * skipped. Blank lines produce no entry, but lines holding only spaces become empty entries.
     */
    private static String[] getUserDefinedSyntax( String input ) {
        if( input == null ) {
            input = "";
        }
        StringTokenizer stok = new StringTokenizer( input, "\n" );
        ArrayList<String> ausdruecke = new ArrayList<>();
        while( stok.hasMoreElements() ) {
            String line = stok.nextToken().trim();
            if( !line.startsWith( "//" ) ) { // comment begin
                ausdruecke.add( line );
            }
        }
        String[] output = new String[ausdruecke.size()];
        for( int i = 0; i < ausdruecke.size(); i++ ) {
            output[i] = ausdruecke.get( i );
        }
        return output;
    }

    /**
     * Splits each base filter into 51 filters by the first letters of the surname: vowels with
     * their umlauts, the letters in BUCHSTABEN, "s" followed by a letter, "sa"/"so"/"su", and
     * digits. This gives 3 + 22 + 22 + 3 + 1 = 51.
     */
    private static String[] getNonPagedSearchArray( String[] baseSearchQueries ) {
        String[] result = new String[51 * baseSearchQueries.length];
        String additionalSyntax;
        for( int n = 0; n < baseSearchQueries.length; n++ ) {
            additionalSyntax = baseSearchQueries[n];
            if( additionalSyntax.startsWith( "(&" ) ) {
                // An outer "(&...)" is unwrapped. For example,
                // "(&(objectClass=organizationalPerson)(x=y))" becomes
                // "(objectClass=organizationalPerson)(x=y)", which is then put into each
                // "(&(|(sn=...))...)" filter.
                additionalSyntax = additionalSyntax.substring( 2, additionalSyntax.length() - 1 );
            }
            int offset = n * 51;
            if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' ) {
                additionalSyntax = "(" + additionalSyntax + ")";
            }
            result[0 + offset] = "(&(|(sn=a*)(sn=A*)(sn=Ä*)(sn=ä*))" + additionalSyntax + ")";
            result[1 + offset] = "(&(|(sn=o*)(sn=O*)(sn=Ö*)(sn=ö*))" + additionalSyntax + ")";
            result[2 + offset] = "(&(|(sn=u*)(sn=U*)(sn=Ü*)(sn=ü*))" + additionalSyntax + ")";
            for( int i = 0; i < BUCHSTABEN.length; i++ ) {
                result[i + 3 + offset] =
                        "(&(|(sn=" + BUCHSTABEN[i] + "*)(sn=" + Character.toUpperCase( BUCHSTABEN[i] ) + "*))" + additionalSyntax + ")";
            }
            for( int i = 0; i < BUCHSTABEN.length; i++ ) {
                result[i + 3 + BUCHSTABEN.length + offset] =
                        "(&(|(sn=s" + BUCHSTABEN[i] + "*)(sn=S" + BUCHSTABEN[i] + "*))" + additionalSyntax + ")";
            }
            result[47 + offset] = "(&(|(sn=Sa*)(sn=Sä*))" + additionalSyntax + ")";
            result[48 + offset] = "(&(|(sn=So*)(sn=Sö*))" + additionalSyntax + ")";
            result[49 + offset] = "(&(|(sn=Su*)(sn=Sü*))" + additionalSyntax + ")";
            result[50 + offset] = "(&(|(sn=0*)(sn=1*)(sn=2*)(sn=3*)(sn=4*)(sn=6*)(sn=7*)(sn=8*)(sn=9*))" + additionalSyntax + ")";
        }
        return result;
    }

    //DB-Methoden
    public static Connection getConnection( DatabaseConfigInfo dbConn ) throws SQLException {
        //setzt timeout für Verbindungsaufbau
        DriverManager.setLoginTimeout( 10 );
        LOGGER.debug( "DriverManager url: " + dbConn.getUrl() + " user " + dbConn.getUser() );
        return DriverManager.getConnection( dbConn.getUrl(), dbConn.getUser(), dbConn.getDecodedPassword() );
    }

    /**
     * Decides what happens to each record and when reading may stop. isFinished(true) is asked
     * after each record and isFinished(false) after all records or after each LDAP page.
     */
    private static interface ReadRecordStateFactory {

        ReadRecordState createLdapReadRecordState( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten,
                                                   boolean reaktivieren, Logger logger, String[] dataBuffer, Attributes attrs );

        ReadRecordState createReadRecordState( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren, String[] dataBuffer );

        boolean isFinished( boolean inProgress );

        ReadRecordState getLastState();

    }

    /**
     * Inner class, because its states call the importer's matching, update and insert methods. It
     * never finishes early, so the whole source is read.
     */
    private class ReadAndImportRecordStateFactory implements ReadRecordStateFactory {

        private ReadRecordStateImpl lastState;

        @Override
        public ReadRecordState createLdapReadRecordState( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten,
                                                          boolean reaktivieren, Logger logger, String[] dataBuffer, Attributes attrs ) {
            return new ReadLdapRecordStateImpl( dataImportJob, importName, startOption, inserten, reaktivieren, logger, dataBuffer, attrs );
        }

        @Override
        public ReadRecordState createReadRecordState( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren,
                                                      String[] dataBuffer ) {
            // Only the SQL path stores the last state; the LDAP method does not set it.
            lastState = new ReadRecordStateImpl( dataImportJob, importName, inserten, reaktivieren, dataBuffer );
            return lastState;
        }

        @Override
        public boolean isFinished( boolean inProgress ) {
            return false;
        }

        @Override
        public ReadRecordState getLastState() {
            return lastState;
        }
    }

    /**
     * A factory to create a reader state to get sample records.
     */
    public static class ReadSampleRecordStateFactory implements ReadRecordStateFactory {

        /**
         * One state is shared for the whole run and gathers up to 20 rows. isFinished(false)
         * always returns true, so reading stops after the first full pass even with fewer rows.
         */
        private ReadSampleRecordStateImpl sampleCollectorState = new ReadSampleRecordStateImpl();

        @Override
        public ReadRecordState createLdapReadRecordState( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten,
                                                          boolean reaktivieren, Logger logger, String[] dataBuffer, Attributes attrs ) {
            // Only the buffer reference is kept. invoke must be called before the next row reuses
            // the array, as the runners do right after creation.
            sampleCollectorState.receivedNewRow( dataBuffer );
            return sampleCollectorState;
        }

        @Override
        public ReadRecordStateWithSamples createReadRecordState( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren,
                                                                 String[] dataBuffer ) {
            sampleCollectorState.receivedNewRow( dataBuffer );
            return sampleCollectorState;
        }

        @Override
        public boolean isFinished( boolean inProgress ) {
            return !inProgress || sampleCollectorState.isFinished();
        }

        @Override
        public ReadRecordStateWithSamples getLastState() {
            return sampleCollectorState;
        }

    }

    private static interface ReadRecordState {

        /**
         * Handles the record that was given to the factory and returns the state that the runner
         * may pass back to its caller.
         */
        ReadRecordState invoke();

    }

    public static interface ReadRecordStateWithSamples extends ReadRecordState {

        ArrayList<Map<String, String>> getSamples();

    }

    /**
     * A state to collect sample records.
     */
    public static class ReadSampleRecordStateImpl implements ReadRecordStateWithSamples {

        /**
         * Display names that label buffer slots 0 to 16, including the supervisor column.
         */
        private final String[] columnNames;

        private String[] latestDataBuffer;

        private ArrayList<Map<String, String>> samples = new ArrayList<>();

        /**
         * Creates an instance with the column names of {@link UserImporter}.
         */
        public ReadSampleRecordStateImpl() {
            this.columnNames = DB_COLUMNS_DISPLAY;
            this.samples = new ArrayList<>();
        }

        @Override
        public ReadRecordState invoke() {
            // Copies the current buffer into a new map of display name to value, leaving out null
            // and empty values, so later changes to the reused buffer do not affect samples
            // already taken.
            HashMap<String, String> values = new HashMap<>();
            for( int index = 0; index < columnNames.length; index++ ) {
                String value = latestDataBuffer[index];
                if( value != null && value.length() > 0 ) {
                    values.put( columnNames[index], value );
                }
            }
            samples.add( values );
            return this;
        }

        /**
         * Checks if enough samples are collected (20).
         *
         * @return true if enough samples are collected, otherwise false.
         */
        public boolean isFinished() {
            // The runners stop after each record once this is true, so the list never grows past
            // 20 on those paths.
            return samples.size() == 20;
        }

        /**
         * Used internally to fill up the row data.
         *
         * @param dataBuffer the returned row.
         */
        public void receivedNewRow( String[] dataBuffer ) {
            this.latestDataBuffer = dataBuffer;
        }

        /**
         * Returns the collected samples.
         *
         * @return a list with up to 20 samples of a column name mapped to a column value.
         */
        @Override
        public ArrayList<Map<String, String>> getSamples() {
            return samples;
        }

    }

    /**
     * Applies one SQL record: updates a matched account, inserts or buffers an unknown user,
     * counts duplicates, and reactivates or buffers an inactive account. Accounts of another
     * import are left alone.
     */
    private class ReadRecordStateImpl implements ReadRecordState {

        private final String      importName;
        private boolean           inserten;
        private boolean           reaktivieren;
        private String[]          dataBuffer;
        private DataImportJob dataImportJob;

        private ReadRecordStateImpl( DataImportJob dataImportJob, String importName, boolean inserten, boolean reaktivieren, String[] dataBuffer ) {
            this.dataImportJob = dataImportJob;
            this.importName = importName;
            this.inserten = inserten;
            this.reaktivieren = reaktivieren;
            this.dataBuffer = dataBuffer;
        }

        @Override
        public ReadRecordState invoke() {
            // Every record handed over counts as processed, before any matching.
            dataImportJob.incrementDataCount();
            int userID = getUserID( dataBuffer, importName );

            LOGGER.debug( "User: " + dataBuffer[0] + " ID: " + getDisplayableMessage( userID ) );
            if( userID > -1 ) { // ID = UserID
                update( dataImportJob, importName, dataBuffer, userID, false );
            } else if( userID == ID_UNAVAILABLE ) { // ID = -1 ==> User nicht in HD
                // Check if new records has to be inserted
                if( inserten && ( userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1 ) ) {
                    insert( dataImportJob, importName, dataBuffer, 0 );
                } else if( inserten ) {
                    // Speichere Benutzer für ein späteres Nutzerupdate, wenn Lizenzen wieder zur verfügung stehen
                    bufferImportableData( importName, dataBuffer, dataImportJob );
                }
            } else if( userID == ID_ALREADY_TREATED ) {
                dataImportJob.incrementDuplicatesCount();
                LOGGER.warn( "SYNCHRONISATION ERROR: " + dataBuffer[0] + " not unique!" );
            } else if( userID == ID_INACTIVE ) {
                // Check pass if user may be reactivated, plus necessary licenses are available
                if( reaktivieren && ( userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers()
                                      || HdLicenseObserver.getMaxUsers() == -1 ) ) {
                    reaktivieren( dataImportJob, importName, dataBuffer );
                } else if( reaktivieren ) {
                    // For an inactive account the existing data set is used, so the record is
                    // stored on it; since its ID is not -1, delete later reactivates it rather
                    // than inserting it.
                    UserDataSet reactivateableUser = getUserDataByName( dataBuffer[0] );
                    handleNonImportableUser( reactivateableUser, dataBuffer, dataImportJob );
                }
            }
            // Nicht relevante User werden weder bearbeitet noch eingefügt.
            return this;
        }

    }

    /**
     * LDAP version of ReadRecordStateImpl. It also works out a version number for the log and the
     * insert, and its license check compares userCount with the maximum without subtracting
     * deletions.
     */
    private class ReadLdapRecordStateImpl implements ReadRecordState {

        private final String      importName;
        private boolean           startOption;
        private boolean           inserten;
        private boolean           reaktivieren;
        private Logger            logger;
        private String[]          dataBuffer;
        private Attributes        attrs;
        private DataImportJob dataImportJob;

        public ReadLdapRecordStateImpl( DataImportJob dataImportJob, String importName, boolean startOption, boolean inserten, boolean reaktivieren,
                Logger logger, String[] dataBuffer, Attributes attrs ) {
            this.dataImportJob = dataImportJob;
            this.importName = importName;
            this.startOption = startOption;
            this.inserten = inserten;
            this.reaktivieren = reaktivieren;
            this.logger = logger;
            this.dataBuffer = dataBuffer;
            this.attrs = attrs;
        }

        @Override
        public ReadLdapRecordStateImpl invoke() {
            dataImportJob.incrementDataCount();
            int userID = getUserID( dataBuffer, importName );

            int version = globaleVersion;
            // Only scheduled runs read the per-entry version attribute; a missing or non-numeric
            // value falls back to the global change number.
            if( startOption && objVersionString != null ) {
                try {
                    version = Integer.parseInt( attrs.get( objVersionString ).get().toString() );
                } catch( Throwable pex ) {
                    version = globaleVersion;
                }
            }
            logger.debug( "User: " + dataBuffer[0] + " ID: " + getDisplayableMessage( userID ) + " Version: " + version );
            if( userID > -1 ) { // ID >= 0 ==> User vorhanden
                update( dataImportJob, importName, dataBuffer, userID, false );
            } else if( userID == ID_UNAVAILABLE ) { // ID = -1 ==> User nicht in HD
                // Check if new records has to be inserted
                if( inserten && ( userCount < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1 ) ) {
                    insert( dataImportJob, importName, dataBuffer, version );
                } else if( inserten ) {
                    // Speichere Benutzer für ein späteres Nutzerupdate, wenn Lizenzen wieder zur verfügung stehen
                    bufferImportableData( importName, dataBuffer, dataImportJob );
                }
            } else if( userID == ID_ALREADY_TREATED ) {
                dataImportJob.incrementDuplicatesCount();
                logger.warn( "LDAP ERROR: " + dataBuffer[0] + " not unique!" );
            } else if( userID == ID_INACTIVE ) {
                // Check pass if user may be reactivated, plus necessary licenses are available.
                if( reaktivieren && ( userCount < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1 ) ) {
                    reaktivieren( dataImportJob, importName, dataBuffer );
                } else if( reaktivieren ) {
                    UserDataSet reactivateableUser = getUserDataByName( dataBuffer[0] );
                    handleNonImportableUser( reactivateableUser, dataBuffer, dataImportJob );
                }
            }
            // Nicht relevante User werden weder bearbeitet noch eingefügt.
            return this;
        }
    }

    /**
     * Carries the settings for one LDAP run into executeLdapSearch. searchExecutions and
     * pagedSearch also pass the fallback state back to runForLdap.
     */
    private class LdapSearchOptions {

        private int      searchExecutions = 0;
        private boolean  inserten;
        private boolean  reaktivieren;
        private boolean  pagedSearch      = true;
        private boolean  startOption;
        private String   importName;
        private String[] searchContextValues;
    }

    /**
     * Per-account state for one run. found marks an account matched or handled in this run,
     * bufData holds a record waiting for a free license, and supervisedGroups holds the
     * memberships not yet confirmed by the source.
     */
    private class UserDataSet {

        private int                 id;
        private boolean             active, supporter, found;
        private String              importKey;
        private int                 loginCount;
        private String[]            bufData           = null;
        private ArrayList<UserGroupVOManager.SupervisorMemberShip> supervisedGroups = new ArrayList<>();
        private String              supervisorSettings;

        private UserDataSet( UserAccount userAccount, Object importKey, int loginCount ) {
            this.id = HDUsersAndGroups.getUserID( userAccount );
            this.active = userAccount.isActive();
            // Dispatchers and resource members count as support staff, and delete deactivates them
            // only when supporterLoeschen is set.
            this.supporter = HDUsersAndGroups.isDispatcher( userAccount ) || HDUsersAndGroups.isResourceMember( userAccount );
            this.found = false;
            // An account without an import name gets "", which getUserID treats as free for any
            // import.
            this.importKey = importKey != null ? importKey.toString() : "";
            this.loginCount = loginCount;
        }

        /**
         * Placeholder for a new user kept for later. found=true and active=false keep delete from
         * deactivating it, and ID -1 tells delete to insert it rather than reactivate.
         */
        private UserDataSet( Object importKey ) { // Kreieren DS mit nur importKey Feld besetzt
            this.id = -1;
            this.loginCount = 0;
            this.found = true;
            this.active = false;
            this.supporter = false;
            this.importKey = importKey.toString();
        }

        private void addSupervisorDataSet( UserGroupVOManager.SupervisorMemberShip sds ) {
            supervisedGroups.add( sds );
        }

        private List<UserGroupVOManager.SupervisorMemberShip> getSupervisorMemberShips() {
            return supervisedGroups;
        }

        /**
         * True while a supervisor value is set or memberships are still pending;
         * handleSupervisedGroups clears both after handling an account.
         */
        private boolean hasSupervisorData() {
            return ( supervisorSettings != null && supervisorSettings.length() > 0 ) || supervisedGroups.size() > 0;
        }

        private void setSupervisionGroup( String supervisorSettings ) {
            this.supervisorSettings = supervisorSettings;
        }

        private String getSupervisionGroup() {
            return supervisorSettings;
        }
    }

}
