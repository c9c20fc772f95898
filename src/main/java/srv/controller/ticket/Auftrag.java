package srv.controller.ticket;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.controller.OpenOrderController;
import srv.controller.ticket.attributes.LastEditorVO;
import srv.controller.ticket.attributes.ResourceAdditionalData;
import srv.controller.ticket.attributes.UserDefinedVO;

/**
 * Diese Klasse beinhaltet einen Auftrag mit allen notwendigen Attributen.
 */
public class Auftrag {
    /**
     * Flag, welches bedeutet, dass die Referenz ein Subauftrag ist
     */
    public static final int SUBAUFTRAG_REFERENZ = 1;
    /**
     * Flag, welches bedeutet, dass die Referenz ein Workflow-Prozess ist
     */
    public static final int WORKFLOW_REFERENZ   = 2;
    /**
     * Flag, dass der Auftrag keine MessageFlag hat (es darf keine Nachrichten geben)
     */
    public static final int NO_FLAG     = 0;
    /**
     * Flag, dass der Auftrag eine MessageFlag hat, um PieepTicket Meldungen zu empfangen
     */
    public static final int BEEP_FLAG   = 1;
    /**
     * Flag, dass der Auftrag eine MessageFlag hat, um Onlineinfo Meldungen zu empfangen
     */
    public static final int SYSTRAY_FLAG = 2;
    /**
     * Flag, dass der Auftrag eine MessageFlag hat, um so wohl Onlineinfo als auch PieepTicket Meldungen zu empfangen
     */
    public static final int BOTH_FLAG   = 3;

    /** Maximale Anzahl von Zeichen, nach denen der Betreff abgeschnitten wird. */
    public static final int MAX_SUBJECT_LENGTH = 30;

    /**
     * Verwaltet IOC-, ISP- und ISA-Tickets
     */
    private OpenOrderController theChief;
    private int    aufNr;

    
    public enum Field {
        STATUS("Status", "StatusBezeichnung", true, StatusManager::getInstance),
        RESOURCE("ResID", "ResBezeichnung", true, ResourceManager::getInstance),
        PRIORITAET("PriID", "PriBezeichnung", true, PriorityManager::getInstance),
        KLASSIFIZIERUNG("KlaID", "KlassenName", true, ClassificationManager::getInstance),
        KATEGORIE("BetID", "Betreff", true, CategoryManager::getInstance),
        ORT("GebID", "GebBezeichnung", true, LocationManager::getInstance),
        BENUTZERGRUPPE("BgrID", "GroupName", true, UserGroupVOManager::getInstance),
        ITIL("ItiID", "ItilBezeichnung", true, ItilManager::getInstance),
        FREI(null, null, false, null),
        USER("UsrID", "Username", true, null),
        LASTEDITOR("Bearbeiter", "Men7", false, null),
        PREDEFINED_TICKETFIELD1("BunFeld1", null, false, null),
        PREDEFINED_TICKETFIELD2("BunFeld2", null, false, null),
        PREDEFINED_TICKETFIELD3("BunFeld3", null, false, null),
        PREDEFINED_TICKETFIELD4("BunFeld4", null, false, null);
        
        private static final Map<String, Field> FIELDS_MAP = new HashMap<>();
        
        static {
            for (Field field : Field.values()) {
                // Entries without a key column are stored under the null key. FREI comes first
                // among these, but later null-key fields such as the predefined ticket fields have
                // non-null keys, so only FREI ends up under the null key.
                String key = field.getKeyColumn() != null ? field.getKeyColumn().toUpperCase(Locale.GERMANY) : null;
                FIELDS_MAP.put(key, field);
            }
            // The column "Betreff" is also accepted as a key, so lookups by the category's name
            // column resolve to KATEGORIE as well as lookups by "BetID".
            FIELDS_MAP.put("Betreff".toUpperCase(Locale.GERMANY), KATEGORIE);
        }
        
        private final String keyColumn;
        private final String nameColumn;
        private final boolean numeric;
        private Supplier<GenericFieldsManager<? extends FieldVO>> managerProvider;
        
        Field(String keyColumn, String nameColumn, boolean isNumeric, Supplier<GenericFieldsManager<? extends FieldVO>> managerProvider) {
            this.keyColumn = keyColumn;
            this.nameColumn = nameColumn;
            this.numeric = isNumeric;
            this.managerProvider = managerProvider;
        }
        
        /**
         * This throws NullPointerException for fields created without a manager supplier (FREI,
         * USER, LASTEDITOR and the predefined ticket fields).
         */
        public GenericFieldsManager<? extends FieldVO> getManager() {
            return this.managerProvider.get();
        }
        
        public String getKeyColumn() {
            return keyColumn;
        }
        
        public String getNameColumn() {
            return nameColumn;
        }
        
        public boolean isNumeric() {
            return numeric;
        }
    
        /**
         * Get the field object for the given key name.
         *
         * @param keyName
         *            the key name. Can use table prefix.
         * @return the field. Never null.
         */
        public static Field findField(String keyName) {
            if (keyName == null) {
                return FREI;
            }
            // A table prefix such as "t.ResID" is stripped, so only the part after the last dot is
            // looked up. A leading dot (index 0) is kept as it is.
            int index = keyName.lastIndexOf('.');
            if (index > 0) {
                keyName = keyName.substring(index + 1);
            }
            // The map keys were upper-cased with Locale.GERMANY but the lookup uses the default
            // locale. The two only agree for characters whose case mapping does not depend on the
            // locale.
            Field field = FIELDS_MAP.get(keyName.toUpperCase());
            // Unknown keys fall back to FREI, so this method never returns null.
            return field != null ? field : FREI;
        }
    }

    /**
     * Erzeugt einen neuen Auftrag
     *
     * @param controlleti Verwaltet IOC-, ISP- und ISA-Tickets
     * @param id Auftragsnummer
     */
    public Auftrag(OpenOrderController controlleti, int id) {
        theChief   = controlleti;
        aufNr      = id;
    }

    /**
     * Dem Auftrag wird der Status zugeordnet. Hat sich die Ressource oder der
     * Status geändert, wird die Version aktualisiert und der Cache verworfen.
     *
     * @param stat   Status, welcher dem Auftrag zugewiesen werden soll
     * @param resID  ID der Ressource, welche den Auftrag erhält.
     * @param countUp wird an setStatus weitergegeben
     */
    public void check(int stat, int resID, boolean countUp) {
        // The old resource ID must be read before setStatus runs, because the comparison below
        // decides whether the resource's buffer version and workflow references are updated.
        int oldResID = HDUsersAndGroups.getResourceId(ticket().getResourceID());
        boolean versionChanged = (oldResID != resID || ticket().getStatusID() != stat);
        if (versionChanged) {
            this.updateVersion();
            // The resource version is only triggered when the resource itself changed; a
            // status-only change just wipes the cache.
            this.updateVersionToLastChanged(oldResID != resID);
            if (oldResID != resID) {
                // Both the buffer version and realizeChanges are applied to the new resource, not
                // the old one.
                theChief.getResource(resID).setBufferVersion(getVersion());
                theChief.getResource(resID).realizeChanges(theChief);
                this.onCheck();
            }
            theChief.wipeCacheFor(this);
        }
        // The status ID is read again here after the version update, so setStatus compares against
        // the ticket's current status.
        this.setStatus(stat, countUp, ticket().getStatusID());
        // Without a resource there is no buffer version to update.
        ResourceAdditionalData resAdd = this.getResourceAdditionals();
        if (resAdd != null) {
            resAdd.setBufferVersion(getVersion());
        }
    }

    /**
     * Dieses Ereignis wird bei einer erneutten Annahme(check) eines Auftrag observiert.
     */
    protected void onCheck(){
    }

    /**
     * Es wird dem Auftag einen Status zugeordnet. Das Nachrichten-Flag wird
     * zurückgesetzt und die Version aktualisiert.
     *
     * @param stat    Status, welchem dem Auftrag zugewiesen werden soll.
     * @param countup wird hier nicht ausgewertet
     * @param previousStatus bisheriger Status des Auftrags
     */
    public void setStatus(int stat, boolean countup, int previousStatus) {
        // Any status change resets the message flag to NO_FLAG, whether or not the status actually
        // differs.
        theChief.setMsgFlag(aufNr, 0);
        this.updateVersionToLastChanged(true);
        // The hook only fires on a real status change, while the flag reset and version update
        // above always happen.
        if (stat != previousStatus) {
            this.onSetStatus();
        }
    }

    /**
     * Dieses Ereignis wird bei einem neuen setStatus observiert.
     */
    protected void onSetStatus(){}

    /**
     * Verwirft den Cache für diesen Auftrag und setzt optional die Pufferversion
     * der zugehörigen Ressource auf die aktuelle Version.
     * */
    public void updateVersionToLastChanged(boolean triggerResourceVersion){
        theChief.wipeCacheFor(this);
        ResourceAdditionalData resVO = this.getResourceAdditionals();
        // The resource data is null when the ticket has no resource, so the version is only pushed
        // when there is a target.
        if (triggerResourceVersion && resVO != null){
            resVO.setBufferVersion(getVersion());
        }
    }

    /**
     * Get field value.
     *
     * @param typ the field type
     * @return the VO object. Null if the field type is not supported.
     */
    public FieldVO getAttribut(Field typ) {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(aufNr);
        Integer key = null;
        GenericFieldsManager<? extends FieldVO> mgr = null;
        // The owner is resolved once up front because ORT, BENUTZERGRUPPE and FREI all derive
        // their values from the owner's account.
        UserAccount user = ticket.getOwnerID() != null
                ? UserManager.getInstance().getUserAccount(ticket.getOwnerID()) : null;
        switch (typ) {
        case PRIORITAET:
            mgr = PriorityManager.getInstance();
            key = ticket.getPriorityID();
            break;
        case KLASSIFIZIERUNG:
            mgr = ClassificationManager.getInstance();
            key = ticket.getClassificationID();
            break;
        case KATEGORIE:
            mgr = CategoryManager.getInstance();
            key = ticket.getCategoryID();
            break;
        case ITIL:
            mgr = ItilManager.getInstance();
            key = ticket.getItilID();
            break;
        case RESOURCE:
            ResourceVO ress = getResource();
            if (ress != null) {
                return ress;
            }
            // A ticket without a resource yields a placeholder with ID 0 and an empty display
            // value, so callers never get null for RESOURCE.
            return new FieldVO(0) {
                @Override
                public String getDisplayValue() {
                    return "";
                }
            };
        case ORT:
            if (user != null) {
                // The location and group come from the owner's account, not from the ticket.
                // Without an owner the key stays null and the empty placeholder below is returned.
                key = (Integer) user.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                mgr = LocationManager.getInstance();
            }
            break;
        case BENUTZERGRUPPE:
            if (user != null) {
                key = (Integer)user.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
                mgr = UserGroupVOManager.getInstance();
            }
            break;
        case STATUS:
            return StatusManager.getInstance().get(ticket.getStatusID());
        case FREI:
            if (theChief != null && theChief.isUserViewField()) {
                return user == null ? new UserDefinedVO(-1, "") : theChief.getFreiauswahl(user);
            } else {
                return getUserDefinedField();
            }
        case LASTEDITOR:
            GUID lastEditorID = ticket.getLastEditorID();
            if (lastEditorID != null) {
                UserAccount lastEditorAccount = UserManager.getInstance().getUserAccount(lastEditorID);
                if (lastEditorAccount != null) {
                    // The account's hashCode serves as the ID, so this ID is only meaningful
                    // within the running process.
                    return new LastEditorVO(lastEditorAccount.hashCode(), lastEditorAccount.getDisplayName());
                }
            }
            return new LastEditorVO(-1, "");
        // USER and the predefined ticket fields end up here and yield null.
        default:
            return null;
        }
        // mgr is set whenever key is non-null, because every branch that reaches this point
        // assigns both together.
        if (key != null) {
            return mgr.get(key);
        } else {
            // A missing key yields an ID of -1 with an empty display value, unlike RESOURCE, which
            // uses ID 0.
            return new FieldVO(-1) {
                @Override
                public String getDisplayValue() {
                    return "";
                }
            };
        }
    }

    /**
     * Gibt die Bundle-Nummer des Auftrags zurück.
     * @return Bundle-Nummer
     */
    public int getBunID() {
        return ticket().getBundleID();
    }

    /**
     * Betreff des Auftrags wird abgefragt und zur√ºckgegeben.
     *
     * @return den Betreff des Auftrags
     */
    public String getSubject() {
        return TicketManager.getReaderForSystem().getTicket(aufNr).getSubject();
    }

    /**
     * Es wird der Betreff des Auftrags zur√ºckgegeben und nach den ersten {@value #MAX_SUBJECT_LENGTH} Zeichen abgebrochen.
     *
     * @return Betreff nach den ersten 30 Zeichen
     */
    public String getCuttedSubject() {
        String bet = this.getSubject();
        return ServerUtilities.getCutedString(bet, MAX_SUBJECT_LENGTH);
    }

    /**
     * Es wird abgefragt, wann der Auftrag zuletzt ge√§ndert worden ist und zur√ºckgegeben.
     *
     * @return Zeitstempel, wann das letzte Mal ver√§ndert worden ist.
     */
    public Timestamp getLastChanged() {
        return new Timestamp(ticket().getLastChanged());
    }

    /**
     * Auftragsnumer des Auftrags wird zur√ºckgegeben.
     *
     * @return Auftragsnummer
     */
    public int getOrderID() {
        return aufNr;
    }

    /**
     * User, welcher diesen Auftrag in Bearbeitung hat, wird zurückgegeben.
     *
     * @return Benutzerkonto des Bearbeiters oder null
     */
    @Nullable
    public UserAccount getUser() {
        GUID ownerID = ticket().getOwnerID();
        return ownerID == null
                ? null
                : UserManager.getInstance().getUserAccount(ownerID);
    }

    /**
     * Status wird abgefragt, wie weit der Auftrag bearbeitet worden ist.
     *
     * @return Status
     */
    public int getStatus() {
        return ticket().getStatusID();
    }

    /**
     * Resource wird abgefragt und zurückgegeben.
     *
     * @return Resource oder null
     */
    public ResourceVO getResource() {
        ResourceAdditionalData addData = getResourceAdditionals();
        return addData == null ? null : addData.getResource();
    }

    /**
     * Es wird das ResourceAdditionalData der Ressource zur√ºckgegeben, auf die dieses Auftrag h√§ngt.
     *
     * @return ResAddData
     */
    public ResourceAdditionalData getResourceAdditionals() {
        TicketVO ticket = this.ticket();
        if (ticket == null){
            return null;
        }
        GUID resGrpID = ticket.getResourceID();
        if (resGrpID == null) {
            return null;
        } else {
            int resID = HDUsersAndGroups.getResourceId(resGrpID);
            return theChief.getResource(resID);
        }
    }

    /**
     * Gibt das E-Mail-Eingangskonto des Tickets zurück.
     *
     *@return E-Mail-Eingang
     */
    public String getInAccount() {
        String daten = this.ticket().getEmailEingang();
        return daten;
    }

    /**
     * Setzt die letzte Version des Auftrags auf den aktuellen Zeitstempel in Sekunden,
     * mindestens aber auf die bisherige Version plus eins.
     */
    public void updateVersion() {
        int time = (int) (System.currentTimeMillis() / 1000);
        int currentVersion = theChief.getAuftragLastVersion(aufNr);
        // The version is derived from epoch seconds but always grows by at least one. For example,
        // with a current version of 1000 and time 999, the new version is 1001. The int cast
        // overflows after the year 2038.
        int newVersion = Math.max(currentVersion + 1, time);
        theChief.setAuftragLastVersion(aufNr, newVersion);
    }

    /**
     * Gibt die zuletzt gesetzte Version des Auftrags zurück.
     *
     * @return die Version, 1 wenn kein Controller gesetzt ist
     */
    public int getVersion() {
        // A missing controller yields the fixed version 1, so the constructor of a reference order
        // can run without a controller.
        if(theChief == null){
            return 1;
        }
        return theChief.getAuftragLastVersion(aufNr);
    }

    /**
     * @return Returns the ticket VO represents the order.
     */
    private TicketVO ticket() {
        return TicketManager.getReaderForSystem().getTicket(aufNr);
    }

    /**
     * Die Priorit√§t des Tickets wird ermittelt und zur√ºckgeben.
     *
     * @return Priorit√§t
     */
    public PriorityVO getPriority() {
        TicketVO vo = this.ticket();
        return PriorityManager.getInstance().get(vo.getPriorityID());
    }

    /**
     * Die Kategorie von einem Listenelement wird ermittelt und zur√ºckgegeben.
     *
     * @return Kategorie
     */
    public CategoryVO getCategory() {
        Integer categoryID = ticket().getCategoryID();
        if (categoryID == null) {
            // A missing category yields an empty CategoryVO with ID 0 instead of null.
            return new CategoryVO(0, "", 0, 0, false, false, null);
        }
        return CategoryManager.getInstance().get(categoryID);
    }

    /**
     * Klassifizierungs wird ermittelt und zur√ºckgegeben.
     *
     * @return Klassifizierung
     */
    public ClassificationVO getClassification() {
        return ClassificationManager.getInstance().get(ticket().getClassificationID());
    }

    /**
     * Der ITIL wird ermittelt und zur√ºckgegeben.
     *
     * @return ITIL
     */
    public ItilVO getItil() {
        return ItilManager.getInstance().get(ticket().getItilID());
    }

    public UserDefinedVO getUserDefinedField() {
        String fieldKurz = theChief.getDbFeldKurz();
        String value;
        // A switch on a null field name throws NullPointerException. Unknown names yield null.
        switch (fieldKurz) {
        case "BunFeld1":
            value = ticket().getCustom1();
            break;
        case "BunFeld2":
            value = ticket().getCustom2();
            break;
        case "BunFeld3":
            value = ticket().getCustom3();
            break;
        case "BunFeld4":
            value = ticket().getCustom4();
            break;
        case "BunFeld5":
            value = ticket().getCustom5();
            break;
        case "BunFeld6":
            value = ticket().getCustom6();
            break;
        case "BunFeld7":
            value = ticket().getCustom7();
            break;
        case "spezFeld":
            value = ticket().getIdentifier();
            break;
        default:
            return null;
        }
        // A null custom value yields an empty value. The hashCode of the value serves
        // as its ID, so equal texts share an ID.
        if (value == null) {
            return new UserDefinedVO(-1, "");
        }
        return new UserDefinedVO(value.hashCode(), value);
    }

    /**
     * Es wird dem Auftrag einen neuen Msg-Flag gesetzt.
     *
     * @param msgFlag neues Nachrichten-Flag
     */
    public void setMsgFlag(int msgFlag) {
        theChief.setMsgFlag(aufNr, msgFlag);
    }

    /**
     * Es wird der MsgFlag des Auftrags zur√ºckgegeben.
     *
     * @return MsgFlag
     */
    public int getMsgFlag() {
        return theChief.getMsgFlag(aufNr);
    }

    public Integer getAutorisierenReaID() {
        return ticket().getDispatchingReaStepID();
    }

    public int getResourceID() {
        return HDUsersAndGroups.getResourceId(ticket().getResourceID());
    }

}
