package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The constants for all config keys within the HelpDesk system
 *
 */
public class HDConfigKeys {

    /**
     * Default "[]" means no add-on configurations are stored until one is saved; the value is
     * parsed as an AddonConfigList.
     */
    public final static ConfigKey ADDON_CONFIGS = new ConfigKey("addonCfgs", "[]", AddonConfigList.class);

    // Mail
    public final static ConfigKey MAIL_ACCOUNTS_DISABLED = new ConfigKey("mail.accounts.disabled", "false", Boolean.class);
    /**
     * Stored as a JSON array parsed into an EmailAccountList; the default "[]" means no mail
     * accounts are configured.
     */
    public final static ConfigKey MAIL_ACCOUNTS = new ConfigKey("mail.accounts", "[]", EmailAccountList.class);

    /**
     * Stored as a JSON array of database configurations; the default "[]" means none are
     * configured.
     */
    public final static ConfigKey DB_CONFIGS = new ConfigKey("dbsConfigs", "[]", DatabaseConfigInfoList.class);

    /**
     * The version number of all HelpDesk database tables in one string
     */
    public final static ConfigKey DATABASESTRUCTURE = new ConfigKey("database.structure.versions", "", DatabaseVersionChecker.DatabaseStructureValue.class);

    /**
     * The location of the directory to load custom dictionaries from. Referenced either relative to the mail template folder or be absolute.
     */
    public final static ConfigKey CUSTOM_DICTIONARY_LOCATION = new ConfigKey("customDictionaryLocation", "Client/dictionaries", String.class);

    /**
     * Source to take the address from that is used as "from" in a mail. This address is given to the user so he can reply to that mail.
     * <ul>
     * <li><b>0 - The support mail address</b><br>
     * The mail address that was configured in admin preferences (valid via {@code mail.users.DefAbs})<br>
     * The mail address that is the {@code Anfragetyp} field of a category</li>
     * <li><b>1 - The mailbox that received the mail</b><br>
     * If the mail was iMapped, use the mailbox it was sent to</li>
     * <li><b>2 - The mail address of the category</b><br>
     * Using the category of the ticket, take the value in the {@code Anfragetyp} column as Mail address</li>
     * <li><b>3 - The mail address of the device used in the ticket</b><br>
     * Using the resource (device) field that is referencing the CMDBSYS table, take the value in the 
     * {@code ClientMailAddress} column as Mail address</li>
     * <li><b>4 - The fallback mail address</b><br>
     * The mail address that is taken if no other given mail address works. (valid via {@code mail.users.DefAbs})</li>
     * </ul>
     */
    public final static ConfigKey MAIL_SENDER_ORDER = new ConfigKey("mail.sender.order", "01234", String.class);
    /**
     * Each source constant is one character of MAIL_SENDER_ORDER, so the order string "01234"
     * tries the support address first and the fallback address last.
     */
    public final static String MAIL_SENDER_SOURCE_SUPPORTER_ADDRESS = "0";
    /**
     * Source "1" takes its address from the mailbox that received the mail.
     */
    public final static String MAIL_SENDER_SOURCE_MAILBOX = "1";
    /**
     * Source "2" takes its address from the ticket's category.
     */
    public final static String MAIL_SENDER_SOURCE_CATEGORY = "2";
    /**
     * Source "3" takes its address from the resource (device) of the ticket.
     */
    public final static String MAIL_SENDER_SOURCE_RESOURCE = "3";
    /**
     * Source "4" is the last entry of the default order, so it is only used when no earlier source
     * yields an address.
     */
    public final static String MAIL_SENDER_SOURCE_FALLBACK_ADDRESS = "4";

    /**
     * The empty default means no default sender address is set; sources 0 and 4 of
     * MAIL_SENDER_ORDER refer to this key.
     */
    public final static ConfigKey MAIL_USERS_DEF_ABSENDER = new ConfigKey("mail.users.DefAbs", "", String.class);
    /**
     * Display name that goes with MAIL_USERS_DEF_ABSENDER; empty by default.
     */
    public final static ConfigKey MAIL_USERS_DEF_ABSENDER_NAME = new ConfigKey("mail.users.DefAbsAlias", "", String.class);
    /**
     * Default sender address for resource mails; empty by default.
     */
    public final static ConfigKey MAIL_RESOURCES_DEF_ABSENDER = new ConfigKey("mail.resources.DefAbs", "", String.class);
    /**
     * Display name that goes with MAIL_RESOURCES_DEF_ABSENDER; empty by default.
     */
    public final static ConfigKey MAIL_RESOURCES_DEF_ABSENDER_NAME = new ConfigKey("mail.resources.DefAbsAlias", "", String.class);
    /**
     * Stored as a JSON object; the default "{}" holds no per-resource sender mapping.
     */
    public static final ConfigKey MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP = new ConfigKey("mail.resourceToAbsenderAndAliasMap", "{}", MailResourceToAbsenderAndAliasMap.class);

    /**
     * @see ConfigKey#MAIL_ENCRYPTION
     */
    public final static ConfigKey MAIL_ENCRYPTION = ConfigKey.MAIL_ENCRYPTION;

    /**
     * @see ConfigKey#MAIL_AUTHENTICATION
     */
    public final static ConfigKey MAIL_AUTHENTICATION = ConfigKey.MAIL_AUTHENTICATION;

    /**
     * @see ConfigKey#MAIL_USER
     */
    public final static ConfigKey MAIL_USER = ConfigKey.MAIL_USER;

    /**
     * @see ConfigKey#MAIL_PASSWORD
     */
    public final static ConfigKey MAIL_PASSWORD = ConfigKey.MAIL_PASSWORD;

    /**
     * @see ConfigKey#MAIL_SMTPPORT
     */
    public final static ConfigKey MAIL_PORT = ConfigKey.MAIL_SMTPPORT;

    /**
     * The automatically refresh interval in minutes.
     */
    public final static ConfigKey MAIL_TIMER = new ConfigKey("mail.timer", "2", Integer.class);

    /**
     * Empfänger für die "MAILTO..." Scripte des Mail-Dispatchers; Wenn nicht
     * gesetzt wird das Ticket an den Besitzer gesendet.
     */
    public final static ConfigKey MAILTO_DISPATCHER = new ConfigKey("mailtoDispatcher", null, String.class);

    /**
     * Prefix zum Ableseen der TicketID aus einem Betreff
     */
    public final static ConfigKey TICKET_ID_PREFIX = new ConfigKey("TicketIDprefix", "", String.class);

    /**
     * Suffix zum Ableseen der TicketID aus einem Betreff
     */
    public final static ConfigKey TICKET_ID_SUFFIX = new ConfigKey("TicketIDsuffix", "", String.class);

    /**
     * Liste der Feldnamen, in denen die TicketID stehen kann
     */
    public final static ConfigKey TICKET_ID_DEF_LIST = new ConfigKey("TicketIDdefList", "[\"TicketID\"]", TicketIdDefList.class);

    // ALTE MAILKEYS

    /**
     * Mail an Bearbeiter, dass soeben ein bereits angelegtes Ticket auf "ungeöffnet" und damit in der Wiedervorlage geraten ist
     */
    public static final ConfigKey MAIL_WIEDERVORLAGE_RES = new ConfigKey("mail.wiedervor.res", "false", Boolean.class);

    /**
     * Mail an Bearbeiter, dass soeben ein bereits angelegtes Ticket eskaliert ist und sich nun in der Gruppe befindet
     */
    public static final ConfigKey MAIL_AUTO_ESCA_DISP = new ConfigKey("mail.auto_esca.disp", "false", Boolean.class);

    /**
     * Mail an einen _einzelnen_ Bearbeiter, dass soeben ein bereits angelegtes Ticket eskaliert ist und sich nun in der Gruppe befindet. Es wird eskaliert, sobald _ein_ Bearbeiter sein Ticket nicht rechtzeitig angefasst hat.
     */
    public static final ConfigKey MAIL_AUTO_ESCA_NEWRES = new ConfigKey("mail.auto_esca.newres", "false", Boolean.class);

    /**
     * Mail an Bearbeiter, dass soeben ein neues Ticket angelegt wurde
     */
    public static final ConfigKey MAIL_MAILEINGANG_RES = new ConfigKey("mail.maileingang.res", "false", Boolean.class);

    /**
     * Mail an _den_ Benutzer, für den das Ticket angelegt wurde, dass dieses Ticket soeben (manuell) zugeteilt wurde
     */
    public static final ConfigKey MAIL_MAILEINGANG_DISP = new ConfigKey("mail.maileingang.disp", "false", Boolean.class);

    /**
     * Mail an Dispatcher, dass soeben ein bereits angelegtes Ticket manuell eskaliert wurde
     */
    public static final ConfigKey MAIL_MANU_ESCA_DISP = new ConfigKey("mail.manu_esca.disp", "false", Boolean.class);

    /**
     * Mail an einen _einzelnen_ Bearbeiter, dass soeben ein bereits angelegtes Ticket eskaliert ist und sich nun in der Gruppe befindet. Wenn der Bearbeiter _keine_ freigegebenen Tickets mehr hatte.
     */
    public static final ConfigKey MAIL_MANU_ESCA_NEWRES = new ConfigKey("mail.manu_esca.newres", "false", Boolean.class);

    /**
     * Mail an Dispatcher, dass soeben ein neues Ticket angelegt wurde
     */
    public static final ConfigKey MAIL_ANFRAGE_DISP = new ConfigKey("mail.anfrage.disp", "false", Boolean.class);

    /**
     * Mail an Dispatcher, dass soeben ein bereits angelegtes Ticket die Deadline erreicht hat
     */
    public static final ConfigKey MAIL_DEADLINE_DISP = new ConfigKey("mail.deadline.disp", "true", Boolean.class);

    /**
     * Mail an Bearbeiter, dass soeben ein bereits angelegtes Ticket die Deadline erreicht hat
     */
    public static final ConfigKey MAIL_DEADLINE_RES = new ConfigKey("mail.deadline.res", "false", Boolean.class);

    /**
     * Mail an Bearbeiter, dass soeben ein bereits angelegtes Ticket genehmigt wurde
     */
    public static final ConfigKey MAIL_AUTORISIERUNG_RES = new ConfigKey("mail.autorisierung.res", "false", Boolean.class);

    /**
     * client.config: "ForeignKeyColumn=..." nicht alle DBs haben eine UserID und
     * Name im selben Feld. z.B. in db2 ist dies der Feldname in dem
     * Namenseinträge bezüglich des Benutzers referenziert sind. (default ist
     * "" und bedeutet das IziveoName und UserID equivalent sind)
     */
    public final static ConfigKey FOREIGN_KEY_COLUMN = new ConfigKey("foreignKeyColumn", "", String.class);

    /**
     * In welchem Format werden die Mails geschrieben
     */
    public final static ConfigKey MAIL_FORMAT = new ConfigKey("mail.format", "html", String.class);

    /**
     * Unterbereichsformulare im Hauptformular des Tickets
     */
    public static final ConfigKey SUBTEMPLATE_ORDER = new ConfigKey("subtemplate.order", "", String.class);

    /**
     * Behavior of bundle mode: All related entities can be only within one bundle at most and a location at most,
     * or a bundle can have same parents at different location and a entity in terms of client_tickets->bundle->location is shown less often
     */
    public final static ConfigKey BUNDLE_BEHAVIOR = new ConfigKey("bundleBehavior", BundleBehavior.sameLocationOnly.name(), BundleBehavior.class);

    /**
     * Unique Server ID to verify that ticket belong to this server
     */
    public static final ConfigKey TICKET_ID_SERVER_UID = new ConfigKey("ticketIdUid", "", String.class);

    /**
     * If true it will search first for the ticket prefix otherwise last
     */
    public static final ConfigKey TICKET_ID_FIRST = new ConfigKey("tickedIdFirst", "false", Boolean.class);

    /**
     * Threshold for the yellow escalation warning of a ticket
     */
    public static final ConfigKey TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD = new ConfigKey("warningthreshold.yellow.escalation", "27.0", Double.class);

    /**
     * Threshold for the red escalation warning of a ticket
     */
    public static final ConfigKey TICKET_WARNING_RED_ESCALATION_THRESHOLD = new ConfigKey("warningthreshold.red.escalation", "18.0", Double.class);

    /**
     * Threshold for the yellow deadline warning of a ticket
     */
    public static final ConfigKey TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD = new ConfigKey("warningthreshold.yellow.deadline", "0.0", Double.class);

    /**
     * Threshold for the red deadline warning of a ticket
     */
    public static final ConfigKey TICKET_WARNING_RED_DEADLINE_THRESHOLD = new ConfigKey("warningthreshold.red.deadline", "0.0", Double.class);

    /**
     * First number the ticket server is using
     */
    public static final ConfigKey TICKET_START_TICKET_ID = new ConfigKey("ticket.start.id", "0", Integer.class);

    /**
     * These four flags pair with the four warning threshold keys above; all are off by default, so
     * passing a threshold sends no mail.
     */
    public static final ConfigKey AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.yellow.escalation", "false", Boolean.class);
    /**
     * Mail flag for the red escalation threshold, off by default.
     */
    public static final ConfigKey AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.red.escalation", "false", Boolean.class);
    /**
     * Mail flag for the yellow deadline threshold, off by default.
     */
    public static final ConfigKey AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.yellow.deadline", "false", Boolean.class);
    /**
     * Mail flag for the red deadline threshold, off by default.
     */
    public static final ConfigKey AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED = new ConfigKey("mail.warningthreshold.red.deadline", "false", Boolean.class);

    /**
     * Map&lt;String, String> with extension and file filter type. "image" is used to filter for image files, will
     * filter to jpg,jpeg,gif,png,bmp. "full" will accept all files. "reject" for reject file. "auto" will
     * take it as a mime filter. For example "image/*" will accept all images. If no filter is present, then
     * it will reject the files too except if the file is already in the definition.
     */
    public static final ConfigKey EMAIL_FILE_FILTER = new ConfigKey("email.filefilter", "{\"xlsm\":\"full\"}", HashMap.class);

    /**
     * List of internal email addresses. If the customer has one of these addresses in the To/CC then the email will be internal.
     */
    public static final ConfigKey EMAIL_INTERNAL_ADDRESSES_LIST = new ConfigKey("email.internaladdresses", "[]", ArrayList.class);

    /**
     * Defines if {@link #EMAIL_INTERNAL_ADDRESSES_LIST} is a whitelist (true) or blacklist (false).
     */
    public static final ConfigKey EMAIL_INTERNAL_ADDRESSES_IS_WHITELIST = new ConfigKey("email.internaladdresses.whitelist", "false", Boolean.class);

    /**
     * The JTAPI keys below all default to empty strings, or to false for the boolean, until they
     * are configured.
     */
    public final static ConfigKey JTAPI_PROVIDER = new ConfigKey("jtapi.provider", "", String.class);

    /**
     * Empty by default.
     */
    public final static ConfigKey JTAPI_PEER = new ConfigKey("jtapi.peer", "", String.class);

    /**
     * The key string "jtapi.nationlVW" is what gets stored and read, so renaming it would orphan
     * existing values.
     */
    public final static ConfigKey JTAPI_NATIONALVW = new ConfigKey("jtapi.nationlVW", "", String.class);

    /**
     * Empty by default.
     */
    public final static ConfigKey JTAPI_LOCALVW = new ConfigKey("jtapi.localVW", "", String.class);

    /**
     * Empty by default.
     */
    public final static ConfigKey JTAPI_BASIS_RUF_NR = new ConfigKey("jtapi.basisRufnr", "", String.class);

    /**
     * Off by default.
     */
    public static final ConfigKey JTAPI_DISPATCHERS_ONLY = new ConfigKey("jtapi.dispatchersOnly", "false", Boolean.class);

    /**
     * A map with the column, value/RegEx and the file of an file. The RegEx is take from the field content and needs to
     * contain one group which is taken as parameter.
     * <pre>
     * trigger file: {
     *   &lt;column name> : [value, value, ...]
     *   &lt;column name> : {
     *     &lt;field value>: [file with parameter 1, file with parameter 2,...]
     *     &lt;field value>: [...]
     *   }
     *   &lt;column name> : {
     *     RegEx: [trigger arguments]
     *   }
     *   &lt;column name> : {
     *     InternalField: [trigger arguments]
     *   }
     * }
     * </pre>
     * Examples:
     * <pre>
     * {"trigger.callnumber":{"RegEx":"(.+)"}}
     * {"trigger.callnumber":{"555411":"start.bat"}}
     * {"trigger.callnumber":["888888","100000"]} // For db where this field is of type number
     * {"InternalField":{"TriggerCondition":{"MyCustomText":"#formfield:customercode#","pattern":"Number:$2"}}}
     * {"":{"TriggerCondition":"mytrigger.bat"}} // always trigger this file
     * </pre>
     * <p>
     * Special "InternalField" values:
     * <ul>
     * <li>"source": Trigger on tickets submitted via this source. Possible values: controllable, pushback, ticketOverview, popup, emailinbox</li>
     * <li>"category": Trigger on this ticket category ID</li>
     * <li>"authenticationtoken": Trigger file on this authentication token</li>
     * <li>"ticketsubject": Trigger file on this subject</li>
     * <li>"TriggerCondition" Triggers the file when the condition evaluate to true. The key of the condition translates to a pattern, which
     * are the parameter to give to the file. The patterns are: <code>Boolean:$<i>group</i>, Number:$<i>group</i>, Date:$<i>group</i>, Text:$<i>group</i>, Text:<i>literal</i></code></li>
     * </ul>
     */
    public static final ConfigKey TRIGGER_FILES = new ConfigKey("triggerFiles", "{}", HashMap.class);

    /**
     * Optional splash file for the client, use Preference if value is absolute
     */
    public static final ConfigKey SPLASH_FILE = new ConfigKey("splashFile", "", String.class);

    /**
     * Optional logo file for the client, use Preference if value is absolute
     */
    public static final ConfigKey LOGO_FILE = ConfigKey.IMPRINT_LOGO_URL;

    /**
     * Theme filter for jsondb variants
     */
    public static final ConfigKey THEME = new ConfigKey("theme", "", String.class);

    /**
     * Stored as a JSON array parsed into a FreifeldSettingList; the default "[]" means no entries.
     */
    public final static ConfigKey FREIFELDER = new ConfigKey("freifelder", "[]", FreifeldSettingList.class);

    /**
     * In which additional table/collection we can find the device data. If the collection is a view, all names need to be bracketed to prevent name conflicts
     */
    public static final ConfigKey ADDITIONAL_DEVICE_COLUMN = new ConfigKey("AdditionalDeviceColumn", null, String.class);

    /**
     * A null default means the key has no default value, unlike the empty-string defaults
     * elsewhere in this class.
     */
    public static final ConfigKey CLIENT_HOSTNAME = new ConfigKey("Client_Hostname", null, String.class);

    /**
     * Null default: there is no client config file unless one is set.
     */
    public static final ConfigKey CLIENT_CONFIG_FILE = new ConfigKey("clientConfigFile", null, String.class);

    /**
     * Null default: there is no request condition file unless one is set.
     */
    public static final ConfigKey REQUEST_CONDITION_FILE = new ConfigKey("requestConditionFile", null, String.class);

    /**
     * value: -1=none, 0=submission of the ticket is prohibited, 1=submission of the ticket is allowed
     */
    public static final ConfigKey ESCALATION_WARNING_ACTION = new ConfigKey("escalationWarningAction", "-1", Integer.class);

    /**
     * Default client behavior:<br/>
     * base: 1 (value is +1 if we use MDI)<br/>
     * +2 (start in fullscreen/maximised)<br/>
     * +65536 (show language menu)<br/>
     * +268435456 (show V2 option)<br/>
     * +536870912 (set the V2 option)
     */
    public static final ConfigKey CLIENT_START_OPTION = new ConfigKey("clientstartoption", "536875008", Integer.class);

    /**
     * A comma separated list from left to right of columns to filter for the client tree. When using Joins, enclose
     * the path that the Join uses. Example:<br/>
     * {@code 34,tblBuendle.BunFeld1}<br/>
     * The {@code tblBuendle.BunFeld1} syntax only works when a Join is used that connects to the {@code tblBuendel} table.
     * The link is retrieved from the ForeignKey that is configured in the {@code TableType.xml}
     */
    public static final ConfigKey CLIENT_TREE_CONFIG = new ConfigKey("clienttreeconfig", "tblBuendel.BunFeld1", String.class);

    /**
     * Sets the max heap size of the client for use with the -Xmx. See javadoc of java.lang.Runtime.maxMemory()
     */
    public static final ConfigKey CLIENT_MAX_HEAP_SIZE = new ConfigKey("clientMaxHeapSize", null, Integer.class);

    /**
     * Still declared with key "DB_Auth" and default 0, so values that are already stored can still
     * be read.
     */
    @Deprecated
    public static final ConfigKey DB_AUTH = new ConfigKey("DB_Auth", "0", Integer.class);

    // Mail Settings
    public static final ConfigKey MAIL_BEENDEN_USER = new ConfigKey("mail.beenden.user", "false", Boolean.class);

    /**
     * Raise events for isWirdBearbeitet and dozing state to email.
     */
    public static final ConfigKey EXTENDED_STATE_EVENTS = new ConfigKey("extendedStateEvents", "false", Boolean.class);

    /**
     * Alias for the shared SMTP host key; reading or writing it is the same as using
     * ConfigKey.MAIL_SMTPHOST.
     */
    public static final ConfigKey MAIL_HOST = ConfigKey.MAIL_SMTPHOST;

    /**
     * Off by default.
     */
    public static final ConfigKey MAIL_AUTORISIERUNG_USER = new ConfigKey("mail.autorisierung.user", "false", Boolean.class);

    /**
     * Off by default.
     */
    public static final ConfigKey MAIL_ANFRAGEN_USER = new ConfigKey("mail.anfragen.user", "false", Boolean.class);

    /**
     * Off by default.
     */
    public static final ConfigKey MAIL_SENDER_ADD_ALIAS = new ConfigKey("mail.sender.addalias", "false", Boolean.class);

    /**
     * Empty by default.
     */
    public static final ConfigKey SPERRLIST = new ConfigKey("sperrlist", "", String.class);

    /**
     * Empty by default.
     */
    public static final ConfigKey CLIENT_MAIL = new ConfigKey("ClientMail", "", String.class);

    /**
     * Integer filter value, 0 by default.
     */
    public static final ConfigKey USER_ACCESS_FILTER = new ConfigKey("UserAccessFilter", "0", Integer.class);

    /**
     * Stored as a JSON object; the default "{}" adds no extra headers to outgoing mail.
     */
    public final static ConfigKey OUTGOING_MAIL_HEADERS = new ConfigKey("mailheaders", "{}", OutgoingMailHeaderMap.class);

    /**
     * Off by default.
     */
    public static final ConfigKey GERAETE_VERERBUNG = new ConfigKey("geraete.vererbung", "false", Boolean.class);

    /**
     * Stored as a JSON object parsed into an LdapConnectionInfoMap, with one LdapConnectionInfo
     * per entry; empty by default.
     */
    public static final ConfigKey LDAP_CONNECTION_INFOS = new ConfigKey("ldapConnectionInfos", "{}", LdapConnectionInfoMap.class);

    /**
     * Stored as a JSON object; the default "{}" means no user import configurations.
     */
    public static final ConfigKey USER_IMPORT_CONFIGS = new ConfigKey("userImportConfigs", "{}", UserImportConfigInfoMap.class);

    /**
     * Stored as a JSON object; the default "{}" means no device import configurations.
     */
    public static final ConfigKey DEVICE_IMPORT_CONFIGS = new ConfigKey("deviceImportConfigs", "{}", DeviceImportConfigInfoMap.class);

    /**
     * This String will be inserted in front of a parameter, which shoud be included in a ticket
     */
    public static final ConfigKey PARAM_START_TAG = new ConfigKey("paramStartTag", "", String.class);

    /**
     * This String will be inserted after a parameter, which shoud be included in a ticket
     */
    public static final ConfigKey PARAM_END_TAG = new ConfigKey("paramEndTag", "", String.class);

    /**
     * Use the date found in the email as ticket start date. Otherwise the current date is used.
     */
    public static final ConfigKey MAIL_USE_RECEIVED_DATE = new ConfigKey("mail.useReceivedDate", "true", Boolean.class);

    /**
     * When this value is set to true, a mail will be send that informs the user that a ticket has been found dispatched to a worker or processed at all
     * from a worker. Typically mail notifications cause reatining a ticket in state FREI, if new mails are added.
     */
    public static final ConfigKey RES_MAIL_NO_STATUS_CHANGED = new ConfigKey("resMailNoStatusChange", "false", Boolean.class);

    // db settings
    public static final ConfigKey DEFAULT_USER_LOCATION_ID = new ConfigKey("default.user.customer", "0", Integer.class);

    /**
     * Defaults to 0.
     */
    public static final ConfigKey DEFAULT_TICKET_ITIL_ID = new ConfigKey("default.ticket.itilid", "0", Integer.class);

    /**
     * The key name is exposed as its own constant so code can refer to the raw key string without
     * going through the ConfigKey.
     */
    public static final String DEFAULT_TICKET_FONT_NAME_KEY = "default.ticket.font.name";
    /**
     * Built from DEFAULT_TICKET_FONT_NAME_KEY so the two can never drift apart.
     */
    public final static ConfigKey DEFAULT_TICKET_FONT_NAME = new ConfigKey(DEFAULT_TICKET_FONT_NAME_KEY, "Arial", String.class);

    /**
     * Font size as an integer, default 10.
     */
    public final static ConfigKey DEFAULT_TICKET_FONT_SIZE = new ConfigKey("default.ticket.font.size", "10", Integer.class);

    /**
     * Integer value, default 14.
     */
    public final static ConfigKey DEFAULT_TICKET_REACTIVATION_TIME = new ConfigKey("default.ticket.reactivation", "14", Integer.class);

    /**
     * Integer value, default 14.
     */
    public final static ConfigKey DEFAULT_EMAIL_SEND_CLOSE_TIME = new ConfigKey("default.email.closeafter", "14", Integer.class);

    /**
     * Number of days, default 7, as the key name "default.resubmission.days" says.
     */
    public final static ConfigKey DEFAULT_RESUBMISSION_TIME = new ConfigKey("default.resubmission.days", "7", Integer.class);

    /**
     * Off by default.
     */
    public final static ConfigKey DEFAULT_TICKET_PLAINTEXT_REASTEP = new ConfigKey("default.ticket.plaintext", "false", Boolean.class);

    /**
     * Empty by default.
     */
    public final static ConfigKey DEFAULT_COMPANY_ADDRESS = new ConfigKey("default.company.description", "", String.class);

    /**
     * Json field names that are shown to the client enduser.
     */
    public final static ConfigKey CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS = new ConfigKey("client.enduser.visibleticketfields", "[]", List.class);

    static {
        // The "[]" default given in the declaration above is replaced here with these six field
        // keys. This must run after that declaration, which static initialisation order guarantees
        // because the block comes later in the file.
        List<String> allowedFieldKeys = new ArrayList<>();
        allowedFieldKeys.add("ticketid");
        allowedFieldKeys.add(Tickets.ATTRIBUTE_ATTACHMENTS.getKey());
        allowedFieldKeys.add(Tickets.ATTRIBUTE_STATUS_ID.getKey());
        allowedFieldKeys.add(Tickets.FIELD_SUBJECT.getKey());
        allowedFieldKeys.add(Tickets.FIELD_RESOURCE_GUID.getKey());
        allowedFieldKeys.add(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey());
        // The default is stored as a JSON string, the same form a configured value would have.
        String json = new Json().toJson(allowedFieldKeys);
        CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS.setDefault(json);
    }

    /**
     * Off by default.
     */
    public static final ConfigKey CLIENT_ENDUSER_SHOWBEARBEITER = new ConfigKey("client.enduser.showbearbeiter", "false", Boolean.class);

    /**
     * The recording day travel time and the return journey travel time<br/>
     * base: 1 (show return journey)<br/>
     * +2 (show note)<br/>
     * +4 (show breakfast)<br/>
     * +8 (show lunch)<br/>
     * +16 (show dinner)<br/>
     * +32 (show country)<br/>
     * +128 (show train)<br/>
     * +256 (show car)<br/>
     * +512 (show plane)<br/>
     * +1024 (show Stadt da)<br/>
     * +2048 (show Stadt dort)
     */
    public final static ConfigKey CLIENT_EFFORTTIME_CONFIG = new ConfigKey("clientefforttimeconfig", null, Integer.class);

}
