/*
 * Keeps server-wide state for connected clients: one version counter per kind of master data, a
 * registry of user sessions, and logical locks that sessions hold on open inquiry tickets. Clients
 * read the counters as properties through writeData. setChanged raises a counter and, for some
 * kinds, reloads the matching manager from the database. Sessions are created or refreshed by
 * aktualisiereUserSession and live both in the sessions map and in a per-user chain, and both must
 * be updated together. Locks are set by changeInRequest and fetchRequestsData and released through
 * unlockSession, which instanceClose also calls when a session is dropped. The escalation-status
 * fields are static, so every instance sees the same values.
 */
package srv.controller;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.SwingClientActiveUsersInfo;
import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.controller.ticket.attributes.User;
import srv.mail.AutoMailSender;

/**
 * Allgemeiner Controler für Systemweite Betrachungen
 */
public class MetaController implements TicketEventListener, SwingClientActiveUsersInfo
{
    /** Anzahl an Millisekunden in einem Arbeitstag */
    public static final long MILLIS_PER_WORKING_DAY = 1000 /* ms */ * 60 /* s */ * 60 /* min */ * 9 /* h */;


    public final static int COMMAND_FETCH_USERS = 3;
    /**
     * Passed as the command code to UserSession.setMessage for every target reached by
     * deliverMulitiMessage.
     */
    public final static int COMMAND_MULTI_MESSAGE = 4; // Meldung an andere User


    /**
     * A single space, written as the lock-holder name by getOffene and addToString when no session
     * holds the inquiry.
     */
    private static final String NO_LOCK_NAME = " "; //$NON-NLS-1$


    /**
     * für Funktionen != null
     */
    private static final String NULL_STRING = "0"; //$NON-NLS-1$


    /**
     * Marker value meaning "too many device IDs to list". noticeDeviceChanges uses it both as an
     * incoming value and as the property it reports, and a DeviceChange may hold it in place of an
     * int array.
     */
    static final String TP_MULTIPLEIDS = "multipleidschanged"; //$NON-NLS-1$

    /**
     * One column type code per column of the getOffene result set, in the same order as
     * COLUMN_NAMES_OFFENE, so both arrays must keep 14 entries.
     */
    private static final int[] COLUMNS_OFFENE = new int[]
                                                        { 12, 4, 4, 4, 4, 12, 93, -7, 4, 12, 12, 4, 12, 12 };

    /**
     * Column names for getOffene. Index i must match the *_POSITION constants below, for example
     * "DerBetreff" at 12 = SUBJECT_POSITION and "EmailEingang" at 13 = IN_ACCOUNT_POSITION.
     */
    private static final String[] COLUMN_NAMES_OFFENE = new String[]
                                                                   { "Username", "AufID", "UsrID", "GebID", "LogUsrID", //$NON-NLS-5$
            "logName", "AnfrageDat", "Anlagen", "Prio", "Nachname", //$NON-NLS-4$$
            "Vorname", "Version", "DerBetreff", "EmailEingang" }; //$NON-NLS-3$$


    /**
     * Types of the three columns built in getConnectedUsers: user ID, session key and supporter
     * flag.
     */
    private static final int[] COLUMNS_MESSAGING = new int[]
                                                           { 4, 4, 4 };

    /**
     * Names of the three columns built in getConnectedUsers, in the same order as
     * COLUMNS_MESSAGING.
     */
    private static final String[] COLUMN_NAMES_MESSAGING = new String[]
                                                                       { "UsrID", "SeesionID", "Member" }; //$NON-NLS-3$


    /**
     * Lock-session value used in the result set and in the addToString text when no session holds
     * the inquiry.
     */
    static final Integer NO_USER_LOCK = Integer.valueOf( -1 );

    /**
     * Third column of getConnectedUsers when OpenOrderController.isSupporter is true for the
     * session owner.
     */
    private static final Integer SUPPORTER = Integer.valueOf( 1 );

    /**
     * Third column of getConnectedUsers when the session owner is not a supporter.
     */
    private static final Integer SIMPLE_USER = Integer.valueOf( 0 );

    private int minAufID = 0;

    /**
     * Shared by all instances. It starts with 100 and 101 and grows by one element each time
     * checkEscalationStates meets an unknown status.
     */
    private static int[] eskalationsStatus = new int[]
                                                     { 100, 101 };

    /**
     * Cached comma-joined form of eskalationsStatus. Null means getEscalationStates must rebuild
     * it, and checkEscalationStates resets it to null after growing the array.
     */
    private static String eskalationsString = null;

    /**
     * Only statuses that checkEscalationStates appended, or that were passed directly to
     * setEscalationCheckedState. The initial 100 and 101 are never added here.
     */
    private static HashSet<Integer> escalationCheckedStatus = new HashSet<>();

    /**
     * Each CHANGED_* value is both the switch key in setChanged and getVersion and the row index
     * in aktualisierungsDaten, which is built from NAMES. The values must therefore stay 0 to 15
     * without gaps and in NAMES order.
     */
    public final static int CHANGED_KATEGORIE = 0;

    public final static int CHANGED_RESSOURCE = 1;

    public final static int CHANGED_ORT = 2;

    public final static int CHANGED_PRIORITAET = 3;

    public final static int CHANGED_IMAP = 4;

    public final static int CHANGED_AKTION = 5;

    public final static int CHANGED_KLASSE = 6;

    public final static int CHANGED_ANFRAGEN = 7;

    public final static int CHANGED_BENUTZERGRUPPE = 8;

    public final static int CHANGED_STATUS = 9;

    public final static int CHANGED_ITIL = 10;

    public final static int CHANGED_GERAETE_TYPEN = 11;

    public final static int CHANGED_SLA = 12;

    public final static int CHANGED_LIZENZEN = 13;

    public final static int CHANGED_VERKAEUFER = 14;

    public final static int CHANGED_DEVICES = 15;

    /**
     * Property keys that writeData emits. Position i names the counter for CHANGED_* value i.
     */
    public static final String[] NAMES =
    { "CHANGED_KATEGORIE", "CHANGED_RESSOURCE", "CHANGED_ORT", "CHANGED_PRIORITAET", "CHANGED_IMAP", //$NON-NLS-5$
    		"CHANGED_AKTION", "CHANGED_KLASSE", "CHANGED_ANFRAGEN", "CHANGED_BENUTZERGRUPPE", "CHANGED_STATUS", //$NON-NLS-4$			//$NON-NLS-5$
    		"CHANGED_ITIL", "CHANGED_GERAETE_TYPEN", "CHANGED_SLA", "CHANGED_LIZENZEN", "CHANGED_VERKAEUFER", "CHANGED_DEVICES" }; //$NON-NLS-5$

    /**
     * Flags read by noticeClientChanges. Each set bit marks one CHANGED_* kind, for example
     * STATUS_BIT → CHANGED_STATUS and BENUTZERGRUPPEN_BIT (4096) → CHANGED_BENUTZERGRUPPE.
     */
    public final static int STATUS_BIT = 1;

    public final static int ORTE_BIT = 2;

    public final static int AKTIONEN_BIT = 1 << 2;

    public final static int KATEGORIE_BIT = 1 << 3;

    public final static int KLASSIFIZIERUNG_BIT = 1 << 4;

    public final static int PRIORITAET_BIT = 1 << 5;

    public final static int RESOURCE_BIT = 1 << 6;

    public final static int GERAETE_TYPEN_BIT = 1 << 7;

    public final static int VERKAEUFER_BIT = 1 << 8;

    public final static int LIZENZEN_BIT = 1 << 9;

    public final static int SLA_BIT = 1 << 10;

    public final static int ITIL_BIT = 1 << 11;

    public final static int BENUTZERGRUPPEN_BIT = 1 << 12;

    /**
     * Counter for CHANGED_DEVICES. noticeDeviceChanges compares it with each session's device-info
     * version and stores it in every DeviceChange.
     */
    private int deviceChangeVersion;

    /**
     * The *Change counters grow only through setChanged, and getVersion returns them. Each one is
     * mirrored as a string in aktualisierungsDaten.
     */
    private int katChange;

    private int resChange;

    private int ortChange;

    private int priChange;

    private int imapChange;

    private int aktChange;

    private int klassChange;

    private int anfragenChange;

    private int bgrChange;

    private int statusChange;

    private int itilChange;

    private int gerTypenChange;

    private int slaChange;

    private int lizChange;

    private int verkChange;

    /**
     * One [name, version-string] pair per NAMES entry, in index order. setChanged keeps column 1
     * equal to the matching counter.
     */
    private ArrayList<String[]> aktualisierungsDaten;

    /**
     * Recent device change batches, oldest first and newest last. noticeDeviceChanges keeps at
     * most 10 of them and reads them while synchronized on this Vector.
     */
    private Vector<DeviceChange> deviceChanges = new Vector<>();

    /**
     * Scratch buffer reused by noticeDeviceChanges. It is cleared and filled only while the
     * deviceChanges lock is held.
     */
    private StringBuffer buf = new StringBuffer();

    /**
     * All known sessions keyed by session ID. The same objects are also linked per user through
     * firstSessionForUser.
     */
    private TypespecificIntMap<UserSession> sessions;

    /**
     * Ticket ID → session holding its logical lock. The session's getLockedRequest points back to
     * the same ticket, and unlockSession relies on that two-way link.
     */
    private Map<Integer, UserSession> lockedSessionPerAnfrage = new HashMap<>();

    /**
     * Ticket ID → exclusive flag. When the flag is TRUE, accessible hides the ticket from every
     * session except the lock holder.
     */
    private Map<Integer, Boolean> exclusiveLockFlagPerAnfrage = new HashMap<>();

    /**
     * Told about a session's opened orders in instanceClose before that session is dropped.
     */
    private TicketAccessController orderAccess = new TicketAccessController();

    /**
     * When non-null, getTicketReader returns this reader instead of the system reader.
     */
    private TicketReaderForSystem readerForTests;

    /**
     * Null until the first getAnfragen call seeds it. After that, handleEvent adds and removes
     * ticket IDs under ANFRAGEN_ID_LIST_LOCK.
     */
    private Set<Integer> offeneAnfragenIDs = null;

    /**
     * Static lock object, so all instances share it even though offeneAnfragenIDs is an instance
     * field.
     */
    private static final Object ANFRAGEN_ID_LIST_LOCK = new Object();

    /**
     * The *_POSITION constants are the indexes into each 14-element row that getOffene builds, and
     * they match COLUMN_NAMES_OFFENE.
     */
    private static final int IN_ACCOUNT_POSITION = 13;

    private static final int SUBJECT_POSITION = 12;

    private static final int VERSION_POSITION = 11;

    private static final int OWNER_FIRSTNAME_POSITION = 10;

    private static final int OWNER_NAME_POSITION = 9;

    private static final int PRIORITY_POSITION = 8;

    private static final int ATTACHMENT_POSITION = 7;

    private static final int INQUIRY_DATE_POSITION = 6;

    private static final int LOCKNAME_POSITION = 5;

    private static final int LOCKSESSION_POSITION = 4;

    private static final int LOCATIONID_POSITION = 3;

    private static final int USRID_POSITION = 2;

    private static final int TICKETID_POSITION = 1;

    private static final int USER_DISPLAYNAME_POSITION = 0;

    /**
     * Erzeuge neu
     */
    MetaController( TicketReaderForSystem reader )
    {
        // Delegates to the public constructor first, so the update table and the manager listeners
        // are set up before the reader is replaced.
        this();
        // From now on getTicketReader returns this reader for every ticket lookup.
        this.readerForTests = reader;
    }


    public MetaController()
    {
        super();
        // Each NAMES entry becomes a row with version "0", for example ["CHANGED_KATEGORIE", "0"]
        // at index 0.
        this.aktualisierungsDaten = new ArrayList<>();
        this.sessions = new TypespecificIntMap<UserSession>();

        for( String element : MetaController.NAMES )
        {
            String[] reihe = new String[2];
            reihe[0] = element;
            reihe[1] = MetaController.NULL_STRING;
            this.aktualisierungsDaten.add( reihe );
        }

        this.verkChange = 0;
        this.lizChange = 0;
        this.slaChange = 0;
        this.gerTypenChange = 0;
        this.itilChange = 0;
        this.statusChange = 0;
        this.bgrChange = 0;
        this.anfragenChange = 0;
        this.klassChange = 0;
        this.aktChange = 0;
        this.imapChange = 0;
        this.priChange = 0;
        this.ortChange = 0;
        this.resChange = 0;
        this.katChange = 0;
        this.deviceChangeVersion = 0;

        // These listeners pass relevant=false. For CHANGED_ORT that skips the LocationManager
        // reload, but the other five kinds are reloaded inside setChanged regardless of the flag.
        LocationManager.getInstance().addDataChangeListener(() -> this.setChanged(CHANGED_ORT, false));
        PriorityManager.getInstance().addDataChangeListener(() -> this.setChanged(CHANGED_PRIORITAET, false));
        ClassificationManager.getInstance().addDataChangeListener(() -> this.setChanged(CHANGED_KLASSE, false));
        CategoryManager.getInstance().addDataChangeListener(() -> this.setChanged(CHANGED_KATEGORIE, false));
        StatusManager.getInstance().addDataChangeListener(() -> this.setChanged(CHANGED_STATUS, false));
        ItilManager.getInstance().addDataChangeListener(() -> this.setChanged(CHANGED_ITIL, false));
    }


    public TicketAccessController getTicketAccessController()
    {
        return this.orderAccess;
    }


    /**
     * Anfragendaten wurden veraendert. Markiere Anfragen als geändert sonst nichts
     */
    public void inquiryChanged( int ticketID )
    {
        // Only existing tickets flagged as inquiries mark anything, because getRequest returns
        // null for everything else.
        TicketVO request = getRequest( ticketID );
        if( request == null )
            return;
        // Acts on the instance held in ServerUtilities.conti, not on this.
        ServerUtilities.conti.setChanged( CHANGED_ANFRAGEN, false );
        ServerUtilities.conti.getVersion( CHANGED_ANFRAGEN );
    }


    /**
     * Raises the counter chosen by index and copies the new value into the aktualisierungsDaten
     * row. For example, a third call with CHANGED_SLA sets row 12 to "3". An index outside 0..15
     * leaves val at 0, and the row lookup then throws IndexOutOfBoundsException.
     */
    public void setChanged( int index, boolean relevant )
    {
        int val = 0;
        switch( index )
        {
        case CHANGED_KATEGORIE:
        {
            // Categories, priorities, actions, classifications, user groups, statuses and ITIL
            // data are reloaded on every call, whatever relevant says.
            CategoryManager.getInstance().reloadFromDatabase();
            val = ++this.katChange;
            break;
        }
        case CHANGED_RESSOURCE:
        {
            val = ++this.resChange;
            break;
        }
        case CHANGED_ORT:
        {
            // The location reload happens only when relevant is true, as when noticeClientChanges
            // calls. The LocationManager listener passes false.
            if( relevant )
                LocationManager.getInstance().reloadFromDatabase();
            val = ++this.ortChange;
            break;
        }
        case CHANGED_PRIORITAET:
        {
            PriorityManager.getInstance().reloadFromDatabase();
            val = ++this.priChange;
            break;
        }
        case CHANGED_IMAP:
        {
            val = ++this.imapChange;
            break;
        }
        case CHANGED_AKTION:
        {
            val = ++this.aktChange;
            ActionManager.getInstance().reloadFromDatabase();
            break;
        }
        case CHANGED_KLASSE:
        {
            ClassificationManager.getInstance().reloadFromDatabase();
            val = ++this.klassChange;
            break;
        }
        case CHANGED_ANFRAGEN:
        {
            val = ++this.anfragenChange;
            break;
        }
        case CHANGED_BENUTZERGRUPPE:
        {
            UserGroupVOManager.getInstance().reloadFromDatabase();
            val = ++this.bgrChange;
            break;
        }
        case CHANGED_STATUS:
        {
            StatusManager.getInstance().reloadFromDatabase();
            val = ++this.statusChange;
            break;
        }
        case CHANGED_ITIL:
        {
            ItilManager.getInstance().reloadFromDatabase();
            val = ++this.itilChange;
            break;
        }
        case CHANGED_GERAETE_TYPEN:
        {
            val = ++this.gerTypenChange;
            break;
        }
        case CHANGED_SLA:
        {
            val = ++this.slaChange;
            break;
        }
        case CHANGED_LIZENZEN:
        {
            val = ++this.lizChange;
            break;
        }
        case CHANGED_VERKAEUFER:
        {
            val = ++this.verkChange;
            break;
        }
        case CHANGED_DEVICES:
        {
            val = ++this.deviceChangeVersion;
            break;
        }
        }

        // The stored string lets writeData publish the count without knowing which field backs
        // each index.
        String[] reihe = this.aktualisierungsDaten.get( index );
        reihe[1] = String.valueOf( val );
    }


    /**
     * Read-only counterpart of setChanged. It returns 0 for an unknown index instead of throwing.
     */
    public int getVersion( int index )
    {
        int val = 0;
        switch( index )
        {
        case CHANGED_KATEGORIE:
        {
            val = this.katChange;
            break;
        }
        case CHANGED_RESSOURCE:
        {
            val = this.resChange;
            break;
        }
        case CHANGED_ORT:
        {
            val = this.ortChange;
            break;
        }
        case CHANGED_PRIORITAET:
        {
            val = this.priChange;
            break;
        }
        case CHANGED_IMAP:
        {
            val = this.imapChange;
            break;
        }
        case CHANGED_AKTION:
        {
            val = this.aktChange;
            break;
        }
        case CHANGED_KLASSE:
        {
            val = this.klassChange;
            break;
        }
        case CHANGED_ANFRAGEN:
        {
            val = this.anfragenChange;
            break;
        }
        case CHANGED_BENUTZERGRUPPE:
        {
            val = this.bgrChange;
            break;
        }
        case CHANGED_STATUS:
        {
            val = this.statusChange;
            break;
        }
        case CHANGED_ITIL:
        {
            val = this.itilChange;
            break;
        }
        case CHANGED_GERAETE_TYPEN:
        {
            val = this.gerTypenChange;
            break;
        }
        case CHANGED_SLA:
        {
            val = this.slaChange;
            break;
        }
        case CHANGED_LIZENZEN:
        {
            val = this.lizChange;
            break;
        }
        case CHANGED_VERKAEUFER:
        {
            val = this.verkChange;
            break;
        }
        case CHANGED_DEVICES:
        {
            val = this.deviceChangeVersion;
            break;
        }
        }
        return val;
    }


    /**
     * Der Swing Client verändert evtl. Daten wie Stati etc die einen neuen Hotspot
     * verursachen.Diese müssen nun entsprechend dem Aktualisierungarray in MetaController
     * als geändert markiert werden.
     */
    public void noticeClientChanges( int bits )
    {
        // Each set bit triggers its own setChanged with relevant=true. For example bits = 5
        // (STATUS_BIT | AKTIONEN_BIT) raises the status and action counters and reloads both
        // managers.
        if( (bits & STATUS_BIT) != 0 )
        {
            this.setChanged( CHANGED_STATUS, true );
        }
        if( (bits & ORTE_BIT) != 0 )
        {
            this.setChanged( CHANGED_ORT, true );
        }
        if( (bits & AKTIONEN_BIT) != 0 )
        {
            this.setChanged( CHANGED_AKTION, true );
        }
        if( (bits & KATEGORIE_BIT) != 0 )
        {
            this.setChanged( CHANGED_KATEGORIE, true );
        }
        if( (bits & KLASSIFIZIERUNG_BIT) != 0 )
        {
            this.setChanged( CHANGED_KLASSE, true );
        }
        if( (bits & PRIORITAET_BIT) != 0 )
        {
            this.setChanged( CHANGED_PRIORITAET, true );
        }
        if( (bits & RESOURCE_BIT) != 0 )
        {
            this.setChanged( CHANGED_RESSOURCE, true );
        }
        if( (bits & GERAETE_TYPEN_BIT) != 0 )
        {
            this.setChanged( CHANGED_GERAETE_TYPEN, true );
        }
        if( (bits & VERKAEUFER_BIT) != 0 )
        {
            this.setChanged( CHANGED_VERKAEUFER, true );
        }
        if( (bits & LIZENZEN_BIT) != 0 )
        {
            this.setChanged( CHANGED_LIZENZEN, true );
        }
        if( (bits & SLA_BIT) != 0 )
        {
            this.setChanged( CHANGED_SLA, true );
        }
        if( (bits & ITIL_BIT) != 0 )
        {
            this.setChanged( CHANGED_ITIL, true );
        }
        if( (bits & BENUTZERGRUPPEN_BIT) != 0 )
        {
            this.setChanged( CHANGED_BENUTZERGRUPPE, true );
        }

    }


    /**
     * Schreibt die seit der letzten Abfrage der Session geänderten Geräte-IDs in die Daten
     * und merkt sich die neu übermittelten Geräteänderungen.
     */
    public void noticeDeviceChanges( String value, Properties daten, UserSession theSession )
    {
        // Works in two steps. First it reports to the calling session the device IDs recorded
        // after that session's last known version. Then it records the IDs in value as a new
        // change. A null value does nothing, and an empty value only brings the session up to
        // date.
        if( value != null )
        {
            // A negative session version, or one already equal to the global version, skips the
            // report entirely.
            if( theSession.getDeviceInfoVersion() != this.deviceChangeVersion && theSession.getDeviceInfoVersion() > -1 )
            {
                synchronized( this.deviceChanges )
                {
                    this.buf.setLength( 0 );
                    int idCounter = 0;
                    // Walks from newest to oldest and stops at the first entry that is not newer
                    // than the session's version. Example: session at 3 with entries v4 [7,8] and
                    // v5 [9] yields "9,7,8".
                    for( int i = this.deviceChanges.size(); i > 0; )
                    {
                        final DeviceChange devChange = this.deviceChanges.elementAt( --i );
                        if( devChange.version > theSession.getDeviceInfoVersion() )
                        {
                            if( MetaController.TP_MULTIPLEIDS.equals( devChange.changes ) )
                            {
                                // 11 forces the over-10 branch below, so a marker entry anywhere
                                // in the walked range reports the marker instead of a list.
                                idCounter = 11;
                                break;
                            }
                            // Every entry that is not the marker holds the int array produced by
                            // OpenOrderController.convertToIntArray.
                            final int[] values = (int[])devChange.changes;
                            for( int value2 : values )
                            {
                                if( ++idCounter == 1 )
                                    this.buf.append( value2 );
                                else
                                    this.buf.append( ',' ).append( value2 );
                            }
                        }
                        else
                            break;
                    }
                    // More than 10 collected IDs are replaced by the marker, so the client gets
                    // one flag instead of a long list.
                    if( idCounter > 10 )
                        daten.setProperty( "deviceschanged", MetaController.TP_MULTIPLEIDS ); //$NON-NLS-1$
                    else
                        daten.setProperty( "deviceschanged", this.buf.toString() ); //$NON-NLS-1$
                }
            }
            // A marker value makes the older ID lists irrelevant, so the history is cleared and
            // only the marker entry with the new version remains.
            if( value.equals( MetaController.TP_MULTIPLEIDS ) )
            {
                this.deviceChanges.removeAllElements();
                setChanged( CHANGED_DEVICES, true );
                this.deviceChanges.addElement( new DeviceChange( MetaController.TP_MULTIPLEIDS, this.deviceChangeVersion ) );
            }
            else if( value.length() > 0 )
            {
                setChanged( CHANGED_DEVICES, true );
                this.deviceChanges.addElement( new DeviceChange( OpenOrderController.convertToIntArray( value ), this.deviceChangeVersion ) );
                // The history is capped at 10 entries and the oldest one is dropped first.
                if( this.deviceChanges.size() > 10 )
                    this.deviceChanges.remove( 0 );
            }
            // Setting the session to the current version means its next call reports only later
            // changes, and its own change is never echoed back to it.
            theSession.setDeviceInfoVersion( this.deviceChangeVersion );
        }
    }


    /**
     * Copies each row into the properties, for example the key CHANGED_STATUS with value "4" after
     * four status changes.
     */
    public void writeData( Properties daten )
    {
        for( int i = 0; i < this.aktualisierungsDaten.size(); i++ )
        {
            daten.setProperty( this.aktualisierungsDaten.get( i )[0], this.aktualisierungsDaten.get( i )[1] );
        }
    }


    /**
     * Eskalationsstatus ?
     */
    public static boolean isEscalatableStatus( int status )
    {

        // Linear scan over the shared array, including any statuses appended by
        // checkEscalationStates.
        for( int eskalationsStatu : eskalationsStatus )
        {
            if( eskalationsStatu == status )
                return true;
        }
        return false;
    }


    /**
     * Liefert alle Eskalationsstati die aktuell bekannt sind als String
     */
    public static String getEscalationStates()
    {
        // Builds the string lazily. With the initial array the result is "100,101".
        if( MetaController.eskalationsString == null )
        {
            final StringBuffer buf = new StringBuffer().append( eskalationsStatus[0] );
            for( int i = 1; i < eskalationsStatus.length; i++ )
                buf.append( ',' ).append( eskalationsStatus[i] );
            MetaController.eskalationsString = buf.toString();
        }
        return MetaController.eskalationsString;
    }


    /**
     * Setzt den Eskalations check flag für einen Status
     */
    public static void setEscalationCheckedState( int status )
    {
        // The set only grows, and no shown code removes a status from it.
        MetaController.escalationCheckedStatus.add( Integer.valueOf( status ) );
    }


    /**
     * Wurde der Status schon geprüft ?
     */
    public static boolean isEscalationCheckedState( int status )
    {
        return MetaController.escalationCheckedStatus.contains( Integer.valueOf( status ) );
    }


    /**
     * Prüft ob der übermittelte Eskalationsstatus schon bekannt ist Wenn nicht wird er neu aufgenommen.
     */
    public static void checkEscalationStates( int status )
    {
        // A status already in the array returns at once and is not marked as checked.
        for( int eskalationsStatu : eskalationsStatus )
        {
            if( eskalationsStatu == status )
                // Checked
                return;
        }
        setEscalationCheckedState( status );

        // Grows the array by copying it into one a single element longer. Example: 102 turns
        // {100,101} into {100,101,102}.
        final int[] newEskalations = new int[MetaController.eskalationsStatus.length + 1];
        System.arraycopy( eskalationsStatus, 0, newEskalations, 0, eskalationsStatus.length );
        newEskalations[eskalationsStatus.length] = status;
        eskalationsStatus = newEskalations;

        HDLogger.debug( "New escalation status: " + status );

        // Clearing the cache makes the next getEscalationStates return "100,101,102".
        MetaController.eskalationsString = null;
    }


    private String getDisplayableName( User user )
    {
        // Passes the user's username, last name and first name to
        // UtilityFunctions.getDisplayNameFor.
        return UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getNachname(), user.getVorname() );
    }


    /**
     * Prüft im vollen Programm die vorhandenen Sessions
     */
    public void checkOpenOrders( boolean vollesProgram, Connection con )
    {
        // Session pruning runs only when vollesProgram is true, and the connection is not used
        // here.
        if( vollesProgram )
            this.checkSessions();
    }


    /**
     * Eine ID wird aus der Anfrage Tabelle gelöscht damit kein Refresh mehr nötig ist (manual update)
     */
    public int removeRequest( int id )
    {
        // The inquiry counter is raised even when no lock existed.
        setChanged( MetaController.CHANGED_ANFRAGEN, false );
        // The map entry is removed before unlockSession runs. unlockSession then finds a different
        // holder, so it only clears the session's own pointer, which is why the exclusive flag is
        // cleared explicitly here. Returns 0 when a lock was released and -1 otherwise.
        UserSession userSession = lockedSessionPerAnfrage.remove( id );
        if( userSession != null )
        {
            this.exclusiveLockFlagPerAnfrage.put( id, false );
            this.unlockSession( userSession );
            return 0;
        }

        return -1;
    }


    public ResultSet getConnectedUsers( int requesrteSession ) throws SQLException
    {

        //SQ_DOC		Anfrage versucht alle User zu finden die gerade angemeldet sind
        //SQ_DOC		Resultset besteht aus User Id, SessionID und Supporter-Kennung
        try
        {
            final ArrayList<Object[]> data = new ArrayList<>();

            // Lists every other session that is still open and either mobile or contacted within
            // the last 11 seconds.
            final int[] keys = this.sessions.getAllKeys();
            final long compareTime = System.currentTimeMillis() - 11000;

            for( int key : keys )
            {
                // The requesting session is left out of its own list.
                if( requesrteSession != key )
                {

                    final UserSession testSession = this.sessions.get( key );
                    if( (testSession != null) && !testSession.isClosed() && (testSession.isHdMobile() || (testSession.getLastContact() > compareTime)) )
                    {
                        final Object[] usrSession = new Object[3];

                        usrSession[0] = new Integer( HDUsersAndGroups.getUserID( testSession.getOwner() ) );
                        usrSession[1] = new Integer( key );
                        // The supporter check runs on each listed session's owner.
                        usrSession[2] = ServerUtilities.getOpenOrderController().isSupporter( testSession.getOwner() ) ? SUPPORTER
                                : SIMPLE_USER;
                        data.add( usrSession );

                    }
                }
            }

            ListResultSet theRS = new ListResultSet();
            theRS.setColumns( COLUMN_NAMES_MESSAGING );
            theRS.setColumnTypes( COLUMNS_MESSAGING );
            theRS.setValues( data );

            return theRS;

        }
        catch( Exception er )
        {
            // Any failure while building the list is logged and surfaces as a plain SQLException.
            HDLogger.error( er );
            throw new SQLException();
        }

    }


    //SQ_DOC		Eine Methode die von einem user aus an beliebige User Botschaften schicken kann
    public int deliverMulitiMessage( String messageOrginator, int sessionSender, int messageCount, long startTime, String message,
            String targetSessions )
    {

        // targetSessions is parsed by OpenOrderController.convertToIntArray. Each open session
        // found gets the message, and unknown or closed IDs are skipped. A duplicate ID is
        // delivered to and counted twice, and the return value is the number of deliveries.
        int deliverCount = 0;

        final int[] targetIDs = OpenOrderController.convertToIntArray( targetSessions );
        UserSession target;

        for( int targetID : targetIDs )
        {

            target = this.sessions.get( targetID );
            if( (target != null) && !target.isClosed() )
            {
                target.setMessage( 0, sessionSender, MetaController.COMMAND_MULTI_MESSAGE, startTime, messageOrginator, message );
                deliverCount++;
            }
        }
        return deliverCount;

    }


    /**
     * Ermittelt die offenen Anfragen für den User
     */
    private List<Integer> getAnfragen( int theUser )
    {
        // Asks for all of the user's open inquiries, with -1 meaning no count limit, and returns
        // the IDs sorted ascending.
        List<Integer> anfragen = this.getTicketReader().searchTicketsForUser(
                theUser,
                TicketSearchFilterOptions.of( TicketSearchFilterOptions.ONLY_OPEN_INQUIRIES ).withNumOfTickets( -1 ));
        Collections.sort(anfragen);
        synchronized( MetaController.ANFRAGEN_ID_LIST_LOCK )
        {
            // The first call seeds offeneAnfragenIDs with that user's IDs. Later calls leave the
            // set to handleEvent.
            if( this.offeneAnfragenIDs == null )
            {
                this.offeneAnfragenIDs = new HashSet<>( anfragen );
            }
        }
        return anfragen;
    }

    /**
     * Ermittelt ob der Anfrage angefordert werden darf
     */
    private boolean accessible( Integer ticketID, int theSessionID )
    {
        // The identity test against Boolean.TRUE is reliable because the stored values come from
        // autoboxing, which uses the cached Boolean constants.
        boolean exclusiveLocked = this.exclusiveLockFlagPerAnfrage.get( ticketID ) == Boolean.TRUE;
        // A ticket is visible unless it is exclusively locked by a session other than
        // theSessionID.
        return  !exclusiveLocked || (exclusiveLocked && this.lockedSessionPerAnfrage.get( ticketID ).getSessionID() == theSessionID);
    }

    /**
     * Verschickt die Offenen für den übergebenen Supporter oder freie
     */
    public ResultSet getOffene( int theUser, int theSessionID )
    {
        // Builds one 14-column row for each open inquiry of the user that accessible allows, and
        // orders the rows by ticket ID as getAnfragen returns them.
        ListResultSet theRS = new ListResultSet();
        final ArrayList<Object[]> data = new ArrayList<>();

        List<Integer> anfragen = getAnfragen( theUser );
        for( Integer anf : anfragen )
        {
            if( this.accessible( anf, theSessionID ) )
            {

                final Object[] requestData = new Object[14];
                data.add( requestData );

                //Die Komplette Info anhängen (14)

                final TicketVO request = getRequest( anf.intValue() );
                if( request == null )
                {
                    HDLogger.warn( "[MetaController] Request not found:" + anf );
                    continue;
                }

                UserAccount owner = null;

                // An inquiry without an owner gets an empty display name and null user and
                // location IDs.
                if( request.getOwnerID() != null )
                {
                    owner = UserManager.getInstance().getUserAccount( request.getOwnerID() );

                    //Der Userfull name
                    requestData[USER_DISPLAYNAME_POSITION] = owner.getDisplayName();

                }
                else
                    requestData[USER_DISPLAYNAME_POSITION] = ""; //$NON-NLS-1$

                requestData[TICKETID_POSITION] = anf; //Ticket ID
                requestData[USRID_POSITION] = (request.getOwnerID() == null) ? null : new Integer( HDUsersAndGroups.getUserID( request
                        .getOwnerID() ) ); //User ID

                requestData[LOCATIONID_POSITION] = (owner == null) ? null : owner.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ); //Loc Id

                // The row starts out unlocked and is overwritten below when a session holds this
                // ticket.
                requestData[LOCKSESSION_POSITION] = NO_USER_LOCK; // Keiner logged In
                requestData[LOCKNAME_POSITION] = MetaController.NO_LOCK_NAME; //$NON-NLS-1$//Logischer Name

                if( this.lockedSessionPerAnfrage.get( anf ) != null )
                {
                    requestData[LOCKSESSION_POSITION] = new Integer( this.lockedSessionPerAnfrage.get( anf ).getSessionID() ); //Logged In
                    requestData[LOCKNAME_POSITION] = this.lockedSessionPerAnfrage.get( anf ).getOwner().getDisplayName(); //Logischer Name DER ANZEIGENAME
                }

                requestData[ATTACHMENT_POSITION] = request.getAttribute( Tickets.ATTRIBUTE_ATTACHMENTS ); //Anlagen markiert
                requestData[OWNER_NAME_POSITION] = (owner == null) ? "" : owner.getDisplayName(); //Nachname LN //$NON-NLS-1$
                requestData[OWNER_FIRSTNAME_POSITION] = (owner == null) ? "" : owner.getValue( UsersAndGroups.FIELD_FIRSTNAME ); //Vorname LN //$NON-NLS-1$
                // The ticket's last-changed time serves as the row version.
                requestData[VERSION_POSITION] = new Long( request.getLastChanged() ); //Version
                requestData[SUBJECT_POSITION] = request.getSubject(); //Subject
                requestData[INQUIRY_DATE_POSITION] = new Timestamp( request.getInquiryDate() ); //$NON-NLS-1$
                requestData[PRIORITY_POSITION] = request.getPriorityID(); //Priorität
                requestData[IN_ACCOUNT_POSITION] = request.getAttribute( Tickets.ATTRIBUTE_EMAIL_EINGANG ); //Accountname

            }
        }
        theRS.setColumns( MetaController.COLUMN_NAMES_OFFENE );
        theRS.setColumnTypes( MetaController.COLUMNS_OFFENE );
        theRS.setValues( data );

        return theRS;

    }


    /**
     * Takes the user ID from the session's owner, or from the current user account when the
     * session is unknown or has no owner. It returns the addToString text for each accessible open
     * inquiry of that user.
     */
    public String fetchRequestsData( int theSessionID, String ticket )
    {
        UserSession testSession = this.sessions.get( theSessionID );
        final Integer userId;
        if (testSession != null && testSession.getOwner() != null)
        {
            userId = (Integer) testSession.getOwner().getValue( HDUsersAndGroups.FIELD_USER_ID );
        }
        else
        {
            userId = (Integer) UserManager.getInstance().getCurrentUserAccount().getValue( HDUsersAndGroups.FIELD_USER_ID );
        }
        List<Integer> anfragen = getAnfragen( userId );
        // A null or empty ticket gives -1, which matches no ID. A non-numeric ticket throws
        // NumberFormatException.
        final int id = (ticket != null) && (ticket.length() > 0) ? Integer.parseInt( ticket ) : -1;
        StringBuffer buf = new StringBuffer();
        for( Integer anf : anfragen )
        {
            // The requested inquiry is locked for this session only if nobody holds it yet and the
            // session exists.
            if( (anf.intValue() == id) && (this.lockedSessionPerAnfrage.get( anf ) == null) && (testSession != null) )
            {
                // Any previous lock of the session is released first, so a session holds at most
                // one inquiry.
                this.unlockSession( testSession );
                this.lockedSessionPerAnfrage.put( anf, testSession );
                testSession.setLockedRequest( anf );
            }
            // Hole alle Anfragen des Users, sowohl offene wie neue
            if( this.accessible( anf, theSessionID ) && this.addToString( anf, buf ) ) // Baue String auf
            {
                this.setChanged( CHANGED_ANFRAGEN, false );
            }
        }
        return buf.toString();

    }


    /**
     * Der Status einer Anfrage wurde verändert oder eine Lock wird angefordert bzw. freigegeben.
     *
     * @return immer 0
     */
    public int changeInRequest( int aufid, int currentStatus, int user, int sessionID, int flag )
    {

        // BIT_LOCK is 3, so a flag with bit value 1 or 2 requests a lock, and bit value 2 also
        // makes it exclusive. For example flag=1 gives a shared lock and flag=2 gives an exclusive
        // one.
        final int BIT_LOCK = 3;
        final int BIT_RELOAD = 8;
        final int BIT_ANFRAGE = 16;

        int success = 0;

        // A negative aufid only refreshes the session and releases its lock, in the else branch
        // below.
        if( aufid > -1 )
        {
            // Statuses of 100 and above are treated as final: the lock of whichever session holds
            // the ticket is released. At 400 and above, the owner's order version is also raised.
            if( currentStatus >= 100 )
            {
                // Das ist ein Endstatus
                // Befreie die Anfrage
                // dis-connect & unlock
                UserSession userSession = this.lockedSessionPerAnfrage.get( aufid );
                final TicketVO request = getRequest( aufid );
                if( (userSession != null) && (request != null) )
                {
                    // Freigeben
                    this.unlockSession( userSession );
                    if( (currentStatus >= 400) && (request.getOwnerID() != null) )
                    {
                        UserVersionManager.getInstance().incOrderVersion( request.getOwnerID() );
                    }
                }
            }
            else
            {
                // Reload and lock are read from flag. A reload request only checks that the
                // inquiry still exists.
                final boolean reload = (flag & BIT_RELOAD) > 0;
                final boolean lock = (flag & BIT_LOCK) > 0;

                if( reload && (getRequest( aufid ) == null) )
                    HDLogger.warn( "Anfrage nicht gefunden: " + aufid ); //$NON-NLS-1$

                // Bit value 16 asks AutoMailSender to send mail for this inquiry with type 6.
                if( (flag & BIT_ANFRAGE) > 0 )
                {
                    AutoMailSender.sendIfNeeded( aufid, 6, (String)null );

                }

                // Logische Lock auf diesen User setzen wenn angefordert

                TicketVO anfrage = getRequest( aufid );

                // Finds or creates the session, then drops its old lock so a new lock replaces it.
                UserSession session = this.aktualisiereUserSession( sessionID, user );

                this.unlockSession( session );

                //Lock
                if( lock )
                {
                    // A lock is placed only on an existing inquiry, and a missing one is just
                    // logged.
                    if( anfrage != null )
                    {
                        //Das User Session Objekt wissen welchen Auftrag
                        //es gelockt hat
                        this.lockSessionAndAuftrag( aufid, session );

                        // Exklusive Lock, wenn Bit 2 gesetzt ist
                        this.exclusiveLockFlagPerAnfrage.put( aufid, (flag & 2) != 0 );
                    }
                    else
                    {
                        HDLogger.debug( "Anfrage nicht vorhanden (lock)" ); //$NON-NLS-1$
                    }
                }

            }

        }
        else
        {

            UserSession session = this.aktualisiereUserSession( sessionID, user );
            // Freigeben
            this.unlockSession( session );
        }

        // success is never changed, so the result is always 0.
        return success;

    }


    public void markUserOrderChange( int bunID )
    {
        // Only existing inquiries raise the inquiry counter. The owner's order version is raised
        // only when the inquiry has an owner.
        final TicketVO auftrag = getRequest( bunID );
        if( auftrag != null )
        {
            this.setChanged( MetaController.CHANGED_ANFRAGEN, false );
            if( auftrag.getOwnerID() != null )
                UserVersionManager.getInstance().incOrderVersion( auftrag.getOwnerID() );
        }
    }


    /**
     * Erzeuge eine Lock
     */
    private void lockSessionAndAuftrag( int aufid, UserSession session )
    {
        // Overwrites any previous holder of this ticket. That session keeps its stale pointer, but
        // the identity check in unlockSession stops it from removing the new holder's entry.
        this.lockedSessionPerAnfrage.put( aufid, session );
        session.setLockedRequest( aufid );
    }


    /**
     * Gibt die Lock der Session frei
     */
    private void unlockSession( UserSession session )
    {
        // A session without a locked request is left unchanged.
        if( session.getLockedRequest() != null )
        {
            final UserSession userSession = this.lockedSessionPerAnfrage.get( session.getLockedRequest() );
            // The map entry and exclusive flag are cleared only if this session is still the
            // registered holder. The session's own pointer is always cleared.
            if( userSession == session )
            {
                this.lockedSessionPerAnfrage.remove( session.getLockedRequest() );
                this.exclusiveLockFlagPerAnfrage.put( session.getLockedRequest(), false );
            }
            session.setLockedRequest( null );
        }
    }


    /**
     * Hängt die Daten der Anfrage an den Puffer an
     *
     * @param anf
     *                ID der Anfrage
     */
    private boolean addToString( Integer anf, StringBuffer buf )
    {
        // Writes two lines per inquiry: the lock holder's name, then
        // "id;userId;locationId;lockSession;attachments". For example, unlocked inquiry 42 with
        // owner user 7 at location 3 and attachments gives " \n42;7;3;-1;1\n". Returns false and
        // writes nothing for a missing inquiry.
        final TicketVO request = getRequest( anf.intValue() );
        if( request == null )
        {
            HDLogger.warn( "[MetaController ]Request not found:" + anf ); //$NON-NLS-1$
            return false;
        }
        boolean change = false;
        String lockname = MetaController.NO_LOCK_NAME; // Kein Lock gesetzt
        UserSession userSession = this.lockedSessionPerAnfrage.get( anf );
        if( userSession != null )
        {

            // NAMEN ANhängen
            lockname = userSession.getOwner().getDisplayName();
        }
        buf.append( lockname ).append( '\n' );
        // Interne AnfragenID
        buf.append( anf ).append( ';' );

        final GUID ownerID = request.getOwnerID();
        if( ownerID == null )
        {
            // The cast selects append(Object), which writes the text "null" for each missing owner
            // field.
            buf.append( (Object)null ).append( ';' );
            buf.append( (Object)null ).append( ';' );
        }
        else
        {
            buf.append( HDUsersAndGroups.getUserID( ownerID ) ).append( ';' ); // User ID
            buf.append( UserManager.getInstance().getUserAccount( ownerID ).getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ).append(
                    ';' ); // GEB ID
        }

        if( userSession != null )
        {
            buf.append( userSession.getSessionID() ).append( ';' );
        }
        else
            buf.append( MetaController.NO_USER_LOCK ).append( ';' );

        // 1 marks an inquiry with attachments and 0 one without.
        buf.append( request.getAttribute( Tickets.ATTRIBUTE_ATTACHMENTS ).booleanValue() ? 1 : 0 ).append( '\n' );

        return change;
    }


    private TicketReaderForSystem getTicketReader()
    {
        // The test reader, when set, takes priority over the system reader for every lookup.
        if( this.readerForTests != null )
            return this.readerForTests;
        return TicketManager.getReaderForSystem();
    }


    public TicketVO getRequest( int id )
    {
        // Tickets that are not inquiries come back as null, so every caller treats them like
        // missing tickets.
        final TicketVO ticket = this.getTicketReader().getTicket( id );
        return (ticket == null) ? null : (ticket.isInquiry() ? ticket : null);
    }


    /**
     * Schließt Sessions ohne Kontakt in den letzten 10 Sekunden (außer mobile)
     */
    private void checkSessions()
    {
        // Closes each non-mobile session with no contact in the last 10 seconds. A failure on one
        // session is logged, and the remaining sessions are still checked.
        int[] keys = this.sessions.getAllKeys();
        final long compareTime = System.currentTimeMillis() - 10000;
        HDLogger.debug( "Current SessionObject count: " + keys.length ); //$NON-NLS-1$
        for( int key : keys )
        {
            try
            {
                UserSession testSession = this.sessions.get( key );
                if( !testSession.isHdMobile() && (testSession.getLastContact() < compareTime) )
                {
                    this.instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), key );
                }
            }
            catch( Throwable er )
            {
                HDLogger.error( er );
            }
        }
    }


    /**
     * Schließt Sessions ohne Kontakt in den letzten 2 Minuten
     */
    public void checkForInvalidatedSessions()
    {
        // Uses a 2-minute window and, unlike checkSessions, also closes mobile sessions.
        int[] keys = this.sessions.getAllKeys();
        final long compareTime = System.currentTimeMillis() - 2 * 60 * 1000;
        for( int key : keys )
        {
            try
            {
                UserSession testSession = this.sessions.get( key );
                if( testSession.getLastContact() < compareTime )
                {
                    this.instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), key );
                }
            }
            catch( Throwable er )
            {
                HDLogger.error( er );
            }
        }
    }


    /**
     * Client hat sich vereabsciedet
     */
    public boolean instanceClose( int usrid, int hdsession )
    {
        // An unknown session ID does nothing. The method returns true in every case.
        UserSession session = this.sessions.get( hdsession );

        if( session != null )
        {
            // The order tracker is told about the session before it is closed and its lock
            // released.
            this.orderAccess.handleOpenedOrders( session, null, null );
            session.setClosed(); // Ready for gc

            if( session.getLockedRequest() != null ) // Ggf. Auftrag dispoe
            {
                this.unlockSession( session );
            }
            // The session is removed from both the key map and its user's chain, so later lookups
            // by key or by user miss it.
            this.sessions.remove( hdsession );
            this.removeSessionFromUser( hdsession, usrid );
        }
        return true;
    }


    public UserSession getUserSession( int hdsession )
    {
        return this.sessions.get( hdsession );
    }


    public TypespecificIntMap<UserSession> getCurrentConnectedSessions()
    {
        return this.sessions;
    }


    public UserSession aktualisiereUserSession( int hdsession, int usrid )
    {
        // Looks the session up only in this user's chain, so a key registered under another user
        // counts as not found.
        UserSession session = this.getSessionForUser( hdsession, usrid );

        if( session == null )
        {
            // Prunes stale sessions before creating a new one.
            this.checkSessions();

            // Gib es ein Object für eine noch nicht beendete Session ?
            final UserSession testSession = this.sessions.get( hdsession );
            // A live session with the same key but a different user is closed first, so the key
            // never maps to two sessions.
            if( testSession != null )
                this.instanceClose( HDUsersAndGroups.getUserID( testSession.getOwner() ), hdsession );
            this.sessions.put( hdsession, session = this.addSessionForUser( hdsession, usrid ) );

        }
        else
        {
            // Refreshing the contact time keeps checkSessions and getConnectedUsers treating the
            // session as live.
            session.setLastContact( System.currentTimeMillis() );
        }
        return session;
    }


    @Override
    public void handleEvent( TicketEvent event )
    {
        // check if offeneAnfragenIDs is created
        if( this.offeneAnfragenIDs == null )
        {
            // Re-checked under the lock. Events are ignored until getAnfragen has seeded the set.
            synchronized( MetaController.ANFRAGEN_ID_LIST_LOCK )
            {
                if( this.offeneAnfragenIDs == null )
                {
                    return;
                }
            }
        }

        // loop over all changed tickets in TicketEvent and update offeneAnfragenIDs
        List<ChangedTicketVO> changedTickets = event.getChangedTickets();
        for( ChangedTicketVO vo : changedTickets )
        {
            // The ID is removed when the old ticket was an open inquiry and the new one is
            // deleted, is no longer an inquiry, or is no longer open.
            if( vo.getOldTicket() != null && Status.isOpenStatus( vo.getOldTicket().getStatusID() ) && vo.getOldTicket().isInquiry()
                    && (vo.getNewTicket() == null || !vo.getNewTicket().isInquiry()
                    || !Status.isOpenStatus( vo.getNewTicket().getStatusID() )) )
            {
                synchronized( MetaController.ANFRAGEN_ID_LIST_LOCK )
                {
                    this.offeneAnfragenIDs.remove( vo.getOldTicket().getID() );
                }
            }
            // The ID is added whenever the new ticket is an open inquiry, whatever its old state
            // was.
            if( vo.getNewTicket() != null && Status.isOpenStatus( vo.getNewTicket().getStatusID() ) && vo.getNewTicket().isInquiry() )
            {
                synchronized( MetaController.ANFRAGEN_ID_LIST_LOCK )
                {
                    this.offeneAnfragenIDs.add( vo.getNewTicket().getID() );
                }
            }
        }
    }


    @Override
    public Set<GUID> getGUIDsOfCurrentlyActiveSwingClientUsers()
    {
        TypespecificIntMap<UserSession> currentSwingSessions = this.getCurrentConnectedSessions();
        // Collects the owner IDs of all sessions in the map. The set keeps each user only once,
        // even when that user has several sessions.
        return currentSwingSessions.getValueList().stream().map( s -> s.getOwner().getID() ).collect( Collectors.toSet() );
    }


    /**
     * One recorded device change batch. changes is either an int array of IDs or the
     * TP_MULTIPLEIDS marker. version is the deviceChangeVersion after the batch was recorded.
     */
    private class DeviceChange
    {
        private Object changes;

        private int version;


        /**
         * Erzeuge neu
         */
        private DeviceChange( Object changes, int version )
        {
            super();
            this.changes = changes;
            this.version = version;
        }

    }

    /**
     * User ID → head of that user's singly linked session chain, where each session links to the
     * next through getNextSession.
     */
    private Map<Integer, UserSession> firstSessionForUser = new HashMap<>();


    /**
     * Returns null in case of no entry
     */
    @Nullable
    public ArrayList<UserSession> getSessionsForUser( int userId )
    {
        // Returns only the chain's sessions that are open and contacted within the last 10
        // seconds, or null if there are none. Stale sessions are logged and left in the chain.
        long compareTime = System.currentTimeMillis() - 10000;
        UserSession session = this.firstSessionForUser.get( Integer.valueOf( userId ) );
        ArrayList<UserSession> allMySessions = null;
        while( session != null )
        {
            if( (session.getLastContact() > compareTime) && !session.isClosed() )
            {
                if( allMySessions == null )
                    allMySessions = new ArrayList<>();
                allMySessions.add( session );
            }
            else
            {
                HDLogger.debug( "ERROR found invalid Session-Object" ); //$NON-NLS-1$
            }
            session = session.getNextSession();
        }
        return allMySessions;
    }


    /**
     * @return the session or null if no session found
     */
    @Nullable
    public UserSession getSessionForUser( int key, int userId )
    {
        // Walks the user's chain and returns the session with the matching key, or null at the end
        // of the chain.
        UserSession session = this.firstSessionForUser.get( Integer.valueOf( userId ) );
        while( session != null )
        {
            if( session.getSessionID() == key )
                break;
            session = session.getNextSession();
        }
        return session;
    }


    public UserSession addSessionForUser( int key, int userId )
    {
        // Appends the new session at the tail of the user's chain, so count ends as its 1-based
        // position. For example, with 9 sessions already present count becomes 10 and a debug line
        // is logged. Duplicate keys are not checked.
        int count = 1;
        UserAccount account = HDUsersAndGroups.getUserAccount( userId );
        UserSession session = new UserSession( account, key );

        UserSession firstSession = this.firstSessionForUser.get( Integer.valueOf( userId ) );
        if( firstSession == null )
        {
            firstSession = session;
            this.firstSessionForUser.put( Integer.valueOf( userId ), firstSession );
        }
        else
        {
            UserSession someSession = firstSession;
            while( someSession.getNextSession() != null )
            {
                count++;
                someSession = someSession.getNextSession();
            }
            someSession.setNextSession( session );
        }
        if( count % 10 == 0 )
        {
            HDLogger.debug( count + ". SessionObject erzeugt. User " + userId + " " + count ); //$NON-NLS-1$
        }
        return session;
    }


    private void removeSessionFromUser( int key, int userId )
    {
        UserSession firstSession = this.firstSessionForUser.get( Integer.valueOf( userId ) );
        // Unlinks the session with this key from the user's chain. When the chain is absent or
        // becomes empty, the user's stored messages are removed.
        if( firstSession == null )
        {
            OpenOrderController.removeMessagesForUserId( userId );
        }
        else
        {
            if( firstSession.getSessionID() == key )
            {
                // Removing the head stores the next session, or null, as the new head. A stored
                // null reads back the same as an absent entry.
                firstSession = firstSession.getNextSession();
                this.firstSessionForUser.put( Integer.valueOf( userId ), firstSession );
                if( firstSession == null )
                {
                    OpenOrderController.removeMessagesForUserId( userId );
                }
            }
            else
            {
                UserSession prev = firstSession;
                UserSession session = firstSession.getNextSession();
                while( (session != null) && (session.getSessionID() != key) )
                {
                    prev = session;
                    session = session.getNextSession();
                }
                if( session != null )
                {
                    // Only a session removed from inside the chain has its lock released here.
                    // instanceClose already releases the lock before calling.
                    this.unlockSession( session );
                    prev.setNextSession( session.getNextSession() );
                }
                else
                {
                    // The key was not found in this user's chain, so nothing is unlinked.
                    HDLogger.debug( "ERROR can not remove the Session-Object" );
                }
            }
        }
    }
}
