/*
 * Builds and sends one automatic help desk mail per instance, filling a shared placeholder map
 * (`data`) and expanding a template file with it. The constructor writes the recipient kind, the
 * template name and a description for the given mail type into the map, plus the server URL.
 * `run()` then loads ticket, user, resource and dispatcher values from the database through
 * `loadData`, unless the map already carries a `ready` entry, and picks a sender with `setSender`.
 * It then parses the template with `getTemplate`, renders step rows with `loadSubtemplateData`,
 * and splits subject from body in `zusammensetzen`. Finally it validates the addresses, sends
 * through an anonymous `HelpDeskBaseEmail` and records a step through `Mail.addRealisierung`.
 * `loadData` must run before the subtemplate rendering, because it sets `bunID`, `anfReaId`,
 * `datepattern`, the locale entry and the extension list that the later steps read.
 */
package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.MinutenFeld;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.MailResourceToAbsenderAndAliasMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.mail.MailAttachment;
import com.inet.helpdesk.core.mail.MailMetaData;
import com.inet.helpdesk.core.mail.MailUtilities;
import com.inet.helpdesk.core.mail.SendAutoMailExtension;
import com.inet.helpdesk.core.model.ticket.TableColumnDatabaseFieldModificationProvider;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.search.user.tokenmatchers.SupporterUserConditionTokenMatcher;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailDataSource;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import srv.ServerUtilities;
import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Creates the automatic mails from templates and sends them.
 */
public class AutoMail implements Runnable
{

    /**
     * The mail sender
     */
    public static final ConfigValue<String> MAIL_FROM = new ConfigValue<>( ConfigKey.MAIL_SENDER );

    /**
     * The default mail sender of the users.
     */
    static final ConfigValue<String> MAIL_USERS_DEF_ABSENDER = new ConfigValue<>( HDConfigKeys.MAIL_USERS_DEF_ABSENDER );

    /**
     * The default mail sender name of the users
     */
    static final ConfigValue<String> MAIL_USERS_DEF_ABSENDER_NAME =
        new ConfigValue<String>( HDConfigKeys.MAIL_USERS_DEF_ABSENDER_NAME );

    /**
     * The default mail sender of the resources
     */
    static final ConfigValue<String> MAIL_RESOURCES_DEF_ABSENDER =
        new ConfigValue<String>( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER );

    /**
     * The default mail sender name of the resources
     */
    static final ConfigValue<String> MAIL_RESOURCES_DEF_ABSENDER_NAME =
        new ConfigValue<String>( HDConfigKeys.MAIL_RESOURCES_DEF_ABSENDER_NAME );

    /**
     * Mapping of resources to absender and alias
     */
    static final ConfigValue<MailResourceToAbsenderAndAliasMap> MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP =
        new ConfigValue<MailResourceToAbsenderAndAliasMap>( HDConfigKeys.MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP );

    /**
     * The configured mail addresses of the dispatchers
     */
    private static final ConfigValue<String> MAILTO_DISPATCHER = new ConfigValue<String>( HDConfigKeys.MAILTO_DISPATCHER );

    /**
     * format of the outgoing emails: text, html
     */
    private static final ConfigValue<String> MAIL_FORMAT = new ConfigValue<String>( HDConfigKeys.MAIL_FORMAT );

    /**
     * Path or URL of the logo file. Relative paths are resolved in the persistence
     */
    private static final ConfigValue<String> MAIL_LOGO_FILE = new ConfigValue<String>( ConfigKey.IMPRINT_LOGO_URL );

    /**
     * sort order of the subtemplate entries, e.g. LastTop or LastOnly
     */
    private static final ConfigValue<String> SUBTEMPLATE_ORDER =
        new ConfigValue<String>( HDConfigKeys.SUBTEMPLATE_ORDER );

    /**
     * contains the name of the custom field whose value is used as foreign key in the mail headers
     */
    private static final ConfigValue<String> FOREIGN_KEY_COLUMN =
        new ConfigValue<String>( HDConfigKeys.FOREIGN_KEY_COLUMN );

    /**
     * Written into `data` under `KEY_FIRMA` by `loadData` for every loaded ticket.
     */
    private static final ConfigValue<String> COMPANY_ADDRESS =
        new ConfigValue<String>( HDConfigKeys.DEFAULT_COMPANY_ADDRESS );

    /**
     * Query for the ticket data used by the templates
     */
    private static final String DATA_QUERY = "SELECT tblAuf.EmailEingang, tblAuf.BetID, tblAuf.Auftrag, tblAuf.ishtml, tblAuf.DerBetreff, tblAuf.DeadlineZeit, tblAuf.PriID, tblAuf.AutorisierenReaID, "
        + "tblAuf.spezFeld, tblAuf.WFID, tblAuf.AnfReaID, tblRealisierung.UserID as DisID, tblPrioritaeten.PriBezeichnung, tblRessourcen.ResID, tblRessourcen.ResBezeichnung,"
        + " tblRessourcen.Email, tblRessourcen.MsgText, tblRessourcen.MsgVon, tblRessourcen.MsgBis, tblRessourcen.Rechte, tblRessourcen.Stundensatz, tblBenutzerGruppe.GroupName,"
        + " tblKlasse.KlassenName, tblKlasse.KlasseInfo, tblUser.UsrID, tblUser.Nachname, tblUser.Vorname, tblUser.Telefon, tblUser.Email AS UserEmail, tblUser.Zimmer, tblUser.Computername,"
        + " tblUser.Abteilung, tblUser.Kostenstelle, tblUser.SprID, tblUser.Frei1, tblUser.Frei2, tblUser.Frei3, tblUser.Frei4, tblUser.Frei5, tblGebaeude.GebBezeichnung,"
        + " tblGebaeude.Adresse, tblBuendel.*, tblStatus.StatusBezeichnung, tblItil.ItilBezeichnung, tblItil.MsgTyp, tblItil.MsgEmail"
        + " FROM tblBuendel INNER JOIN tblAuftraege tblAuf ON tblBuendel.BunID = tblAuf.BunID"
        + " INNER JOIN tblAuftraege tblAuf_master ON tblAuf.BunID = tblAuf_master.AufID"
        + " INNER JOIN tblItil ON tblAuf.ItiID = tblItil.ItiID"
        + " INNER JOIN tblKlasse ON tblAuf.KlaID = tblKlasse.KlaID"
        + " INNER JOIN tblPrioritaeten ON tblAuf.PriID = tblPrioritaeten.PriID"
        + " INNER JOIN tblStatus ON tblBuendel.Status = tblStatus.Status"
        + " INNER JOIN tblRessourcen ON tblAuf_master.ResID = tblRessourcen.ResID"
        + " LEFT OUTER JOIN tblRealisierung ON tblAuf.AutorisierenReaID = tblRealisierung.ReaID"
        + " LEFT OUTER JOIN tblUser INNER JOIN tblBenutzerGruppe ON tblUser.BgrID = tblBenutzerGruppe.BgrID"
        + " INNER JOIN tblGebaeude ON tblUser.GebID = tblGebaeude.GebID ON tblAuf.UsrID = tblUser.UsrID"
        + " WHERE tblAuf.AufID = ?";

    /**
     * Placeholder map shared by every step of this instance. It is the caller's own table, not a
     * copy, so the caller sees every value written here. Keys are the `KEY_` constants, and
     * template placeholders are looked up in it by name.
     */
    private Map<String, String> data;

    /**
     * Mail type code given to the constructor. `loadData` checks it for `NEW_INCIDENT`, and `run`
     * checks it for the two `MAILEINGANG` types to decide whether the mail is skipped.
     */
    private int myTyp;

    /**
     * Ticket id as text, read from `data` at the start of `run`. An empty value skips all database
     * loading. A non-empty value is parsed as an int and also concatenated into the subtemplate
     * queries.
     */
    private String aufID;

    /**
     * Set by `loadData` from the `BunID` column. It is used in the user-view subtemplate query,
     * and as the ticket id passed to address checks when it is present.
     */
    private String bunID;

    /**
     * Set by `loadData` from `AnfReaID`. When the template uses the `auftrag` placeholder, `run`
     * adds it and -1 to the set of step ids whose text appears in the mail.
     */
    private int anfReaId = -1;

    /**
     * Mail type codes accepted by the constructor. `putValues` maps each one to a recipient kind,
     * a template name and a description. `ANFRAGE_USER` sets no template name, so `run` returns
     * without sending unless the caller's table already names a template.
     */
    public static final int ANFRAGE_USER = 1;

    public static final int ANFRAGE_DISP = 2;

    public static final int AUTORISIEREN_USER = 3;

    public static final int AUTORISIEREN_RES = 4;

    public static final int MAILEINGANG_RES = 5;

    public static final int WIEDERVORLAGE = 6;

    public static final int MANU_ESCALATION_DISP = 7;

    public static final int MANU_ESCALATION_RES = 8;

    public static final int AUTO_ESCALATION_DISP = 9;

    public static final int AUTO_ESCALATION_RES = 10;

    public static final int AUTO_MAHNUNG_DISP = 11;

    public static final int AUTO_MAHNUNG_RES = 12;

    public static final int BEENDEN = 13;

    public static final int ERROR = 14;

    public static final int NEW_INCIDENT = 15;

    public static final int LOOP_ERROR = 16;

    public static final int ESCA_WARN_YELLOW = 17;

    public static final int ESCA_WARN_RED = 18;

    public static final int DEAD_WARN_YELLOW = 19;

    public static final int DEAD_WARN_RED = 20;

    public static final int MAILEINGANG_DISP = 21;

    public static final int NO_NEW_TICKETS = 22;

    /**
     * Unlike the other codes, this one sets no template name and keeps any recipient kind the
     * caller already put into the table, defaulting to user only when none is present.
     */
    public static final int TRIGGER_MAIL = 666;

    /**
     * Keys of the placeholder map. `getTemplate` lowercases every placeholder name it reads, so
     * only keys written entirely in lower case can be reached from a template. Mixed-case keys
     * such as `LetzterBearbeiterGUID` are only read by code.
     */
    public static final String KEY_ABTEILUNG = "abteilung";

    public static final String KEY_ADRESSE = "adresse";

    public static final String KEY_ANFRAGEDATUM = "anfragedatum";

    public static final String KEY_ANFRAGEDATUMGMT = "anfragedatumgmt";

    public static final String KEY_AUFID = "aufid";

    public static final String KEY_AUFIDXXX = "aufidxxx";

    public static final String KEY_AUFTRAG = "auftrag";

    public static final String KEY_AUFTRAGFREI1 = "auftragfrei1";

    public static final String KEY_AUFTRAGFREI2 = "auftragfrei2";

    public static final String KEY_AUFTRAGFREI3 = "auftragfrei3";

    public static final String KEY_AUFTRAGFREI4 = "auftragfrei4";

    public static final String KEY_AUFTRAGFREI5 = "auftragfrei5";

    public static final String KEY_AUFTRAGFREI6 = "auftragfrei6";

    public static final String KEY_AUFTRAGFREI7 = "auftragfrei7";

    public static final String KEY_BEARBEITUNGSDATUM = "bearbeitungsdatum";

    public static final String KEY_BENUTZERFREI5 = "benutzerfrei5";

    public static final String KEY_BENUTZERFREI4 = "benutzerfrei4";

    public static final String KEY_BENUTZERFREI3 = "benutzerfrei3";

    public static final String KEY_BENUTZERFREI2 = "benutzerfrei2";

    public static final String KEY_BENUTZERFREI1 = "benutzerfrei1";

    public static final String KEY_BENUTZERGRUPPE = "benutzergruppe";

    public static final String KEY_BETREFF = "derbetreff";

    public static final String KEY_BETREFF_MANUAL = "derbetreff_manual";

    public static final String KEY_COMPUTERNAME = "computername";

    /**
     * `KEY_DATE` and `KEY_TIME` receive the two halves of the current date-time string that
     * `loadData` splits at the space before the hour.
     */
    public static final String KEY_DATE = "date";

    public static final String KEY_DEADLINEZEIT = "deadlinezeit";

    public static final String KEY_DISPATCHER = "dispatcher";

    public static final String KEY_DISPATCHERUSR = "dispatcherusr";

    public static final String KEY_DISID = "disid";

    public static final String KEY_EMAIL = "email";

    public static final String KEY_EMAILEINGANG = "emaileingang";

    /**
     * Dispatcher address read by `readDispatcherData`. The key contains a space and a hyphen, so a
     * template must spell the placeholder exactly that way.
     */
    public static final String KEY_EMAIL_DISP = "e-mail disp";

    /**
     * TO recipients
     */
    public static final String KEY_EMAIL_EMPF = "e-mail empfaenger";

    /**
     * CC recipients
     */
    public static final String KEY_EMAIL_EMPF_CC = "e-mail cc";

    /**
     * BCC recipients
     */
    public static final String KEY_EMAIL_EMPF_BCC = "e-mail bcc";

    /**
     * Written only by `putAbsenderFrom`, always together with `KEY_EMAIL_SEND_DISP_NAME`. A
     * non-empty value here stops both `setSender` and the sender steps in `loadData` from choosing
     * another sender.
     */
    public static final String KEY_EMAIL_SEND = "e-mail absender";

    public static final String KEY_EMAIL_SEND_DISP_NAME = "name absender";

    public static final String KEY_FIRMA = "firma";

    public static final String KEY_LOCATIONBEZEICHNUNG = "gebbezeichnung";

    public static final String KEY_INFO = "info";

    public static final String KEY_ISHTML = "ishtml";

    public static final String KEY_ITILBEZEICHNUNG = "itilbezeichnung";

    /**
     * Also used as the column label when `loadData` reads the ITIL message type from the result
     * set.
     */
    public static final String KEY_ITIL_MESSAGE_TYPE = "MsgTyp";

    public static final String KEY_ITIL_MESSAGE_ADDRESS = "MsgEmail";

    /**
     * Despite the value `betreff`, this key holds the category path from `CategoryManager`. The
     * ticket's subject line is stored under `derbetreff` (`KEY_BETREFF`).
     */
    public static final String KEY_KATEGORIE = "betreff";

    public static final String KEY_KENNUNG = "kennung";

    public static final String KEY_KLASSIFIZIERUNG = "klassifizierung";

    public static final String KEY_KLASSIFIZIERUNGINFO = "klassifizierunginfo";

    public static final String KEY_KOSTENSTELLE = "kostenstelle";

    public static final String KEY_LETZTERBEARBEITER = "letzterbearbeiter";

    /**
     * Filled with the last editor's GUID when the account can be resolved. Its mixed case keeps it
     * out of reach of template placeholders.
     */
    public static final String KEY_LETZTERBEARBEITERGUID = "LetzterBearbeiterGUID";

    public static final String KEY_LOCALE = "locale";

    public static final String KEY_LOGO_FILE_KEY = "logo";

    public static final String KEY_MAILTODISPATCHER = "mailtodispatcher";

    public static final String KEY_NACHNAME = "nachname";

    public static final String KEY_PRIBEZEICHNUNG = "pribezeichnung";

    public static final String KEY_PRIID = "priid";

    public static final String KEY_PRODUCER = "producer";

    //Ressource kann an und abwesend seit ...
    public static final String KEY_RESANWESEND = "resanwesend";

    public static final String KEY_RESBEZEICHNUNG = "resbezeichnung";

    public static final String KEY_RESMSGTEXT = "resmsgtext";

    public static final String KEY_RESSOURCESTUNDENSATZ = "ressourcestundensatz";

    /**
     * Holds the text `true` or `false`. `run` passes it to `mailMetaData` as the attachment flag.
     */
    public static final String KEY_SENDATTACHMENTS = "sendattachments";

    public static final String KEY_SERVERURL = "serverurl";

    /**
     * Raw minute count without formatting, defaulting to `0` when the column is null.
     * `KEY_SOLLZEIT` holds the same value formatted by `MinutenFeld`.
     */
    public static final String KEY_SOLLZEITVALUE = "sollzeitvalue";

    public static final String KEY_SOLLZEIT = "sollzeit";

    public static final String KEY_STATUS = "status";

    public static final String KEY_STATUSBEZEICHNUNG = "statusbezeichnung";

    public static final String KEY_STEPPRODUCER = "stepproducer";

    /**
     * The template for subtemplates, which have the placeholder {@code <%subtemplate%>}.
     */
    public static final String KEY_SUBTEMPLATE = "subtemplate";

    /**
     * The file name of the template for subtemplates. This should be a value like: {@code template.html}.
     */
    public static final String KEY_SUBTEMPLATEFILE = "subtemplatefile";

    /**
     * Target key for the rendered last-step subtemplate. `run` uses it instead of
     * `KEY_SUBTEMPLATE` when the main template contains this placeholder.
     */
    public static final String KEY_SUBTEMPLATELASTSTEP = "subtemplatelaststep";

    /**
     * Sort order for subtemplate rows. `LastTop` sorts steps newest first, `LastOnly` sorts newest
     * first and keeps a single row, and any other value sorts oldest first.
     */
    public static final String KEY_SUBTEMPLATESORTORDER = "subtemplatesortorder";

    public static final String KEY_SUMMEZEITVALUE = "summezeitvalue";

    public static final String KEY_SUMMEZEIT = "summezeit";

    public static final String KEY_TELEFON = "telefon";

    /**
     * The name of the template
     */
    public static final String KEY_TEMPLATE_NAME = "templatename";

    /**
     * Key whose value is converted by `text2html` in HTML mails, because it appears in
     * `SIMPLE_TEXT_FIELDS`.
     */
    public static final String KEY_THE_MESSAGE = "the message";

    public static final String KEY_TIME = "time";

    /**
     * Holds one of the `TO_TYP_` values. It steers default recipient and sender selection in
     * `loadData` and the subtemplate query in `loadSubtemplateData`.
     */
    public static final String KEY_TO_TYP = "totyp";

    public static final String KEY_TYP_DESCRIPTION = "typdescription";

    public static final String KEY_USEREMAIL = "useremail";

    public static final String KEY_USERNAME = "username";

    public static final String KEY_VORNAME = "vorname";

    /**
     * Set only for the four warning types, from the resource bundle loaded in the constructor.
     */
    public static final String KEY_WARNING_MSG_KEY = "msgkey";

    public static final String KEY_WORKFLOW = "workflow";

    public static final String KEY_WVZEIT = "wvzeit";

    public static final String KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ = "zeit_mal_ressourcestundensatz";

    public static final String KEY_ZIMMER = "zimmer";

    /**
     * Text form of a boolean, true when `AutorisierenReaID` is non-zero. `run` uses it to skip the
     * `MAILEINGANG` mails that do not fit the ticket's dispatch state.
     */
    public static final String KEY_ISDISPATCHED = "isdispatched";

    /**
     * Used for `NEW_INCIDENT` before the ITIL settings are read. If it is still set after
     * `loadData`, no recipient branch applies, so the recipient must come from the caller's table
     * or the ITIL address.
     */
    private static final String TO_TYP_UNKNOWN = "others";

    private static final String TO_TYP_ALL_DISP = "alldispatchers";

    private static final String TO_TYP_DISP = "dispatcher";

    private static final String TO_TYP_RES = "resource";

    private static final String TO_TYP_USER = "user";

    /**
     * The configuration value for incidents linked to ITIL entries to inform the owner
     */
    private static final int ITIL_INCIDENT_NO_MAIL = 0;

    /**
     * Values of the `MsgTyp` column: 1 sends to the ticket's user, 2 to the resource, and 3 to the
     * address in `MsgEmail`. Any other non-zero value leaves the recipient kind as `others`.
     */
    private static final int ITIL_INCIDENT_OWNER_MAIL = 1;

    private static final int ITIL_INCIDENT_RESOURCE_MAIL = 2;

    private static final int ITIL_INCIDENT_ADDRESS_MAIL = 3;

    /**
     * Patterns for `new SimpleDateFormat(pattern)`, which takes day and month names from the JVM
     * default locale. Only the order of fields follows the ticket language.
     */
    private static final String DATE_TIME_DEUTSCH = "EE, d. MMMM yyyy H:mm";

    private static final String DATE_TIME_ENGLISH = "EEE, MMMM d. yyyy H:mm";

    private static final String DATE_DEUTSCH = "EE, d. MMMM yyyy";

    private static final String DATE_ENGLISH = "EEE, MMMM d. yyyy";

    /**
     * Compared with the description in `loadData`; when it matches, the resource address is
     * appended to the dispatcher recipients.
     */
    private static final String TYP_DESCRIPTION_LOOP = "Loop Error Message";

    /**
     * Keys whose values `getPlatzhalter` runs through `text2html` in HTML mails. Other
     * non-subtemplate values only get their newlines replaced by `<BR>`. The list is filled by an
     * instance initializer of an anonymous subclass.
     */
    private static final ArrayList<String> SIMPLE_TEXT_FIELDS = new ArrayList<String>()
    {
        {
            add( KEY_ABTEILUNG );
            add( KEY_BETREFF );
            add( KEY_AUFTRAGFREI1 );
            add( KEY_AUFTRAGFREI2 );
            add( KEY_AUFTRAGFREI3 );
            add( KEY_AUFTRAGFREI4 );
            add( KEY_STATUSBEZEICHNUNG );
            add( KEY_STEPPRODUCER );
            add( KEY_TELEFON );
            add( KEY_THE_MESSAGE );
            add( KEY_USERNAME );
            add( KEY_VORNAME );
            add( KEY_KOSTENSTELLE );
            add( KEY_LETZTERBEARBEITER );
            add( KEY_LETZTERBEARBEITERGUID );
            add( KEY_NACHNAME );
            add( KEY_PRIBEZEICHNUNG );
            add( KEY_PRODUCER );
            add( KEY_RESBEZEICHNUNG );
            add( KEY_BENUTZERFREI2 );
            add( KEY_BENUTZERFREI1 );
            add( KEY_BENUTZERGRUPPE );
            add( KEY_COMPUTERNAME );
            add( KEY_DISPATCHER );
            add( KEY_ZIMMER );
            add( KEY_EMAIL_SEND_DISP_NAME );
            add( KEY_LOCATIONBEZEICHNUNG );
            add( KEY_ITILBEZEICHNUNG );
            add( KEY_KATEGORIE );
            add( KEY_KENNUNG );
            add( KEY_KLASSIFIZIERUNG );
            add( KEY_AUFTRAGFREI5 );
            add( KEY_AUFTRAGFREI6 );
            add( KEY_AUFTRAGFREI7 );
            add( KEY_BENUTZERFREI5 );
            add( KEY_BENUTZERFREI4 );
            add( KEY_BENUTZERFREI3 );
        }
    };

    /**
     * Supplies the server URL that the constructor writes into `data`.
     */
    private TemplatePlaceholderReplacementFinder replacementFinder;

    /**
     * Collects the ticket id, attachment and HTML flags, step ids and the blacklist size flag, and
     * is passed to every `SendAutoMailExtension`. `isAddressValid` sets the size flag, so address
     * checks run before the extension loop.
     */
    private MailMetaData mailMetaData;

    /**
     * Contains all Extensions for switching property labels
     */
    private List<TableColumnDatabaseFieldModificationProvider> extensions;

    /**
     * Static, yet reassigned by every constructor call with the server locale. `putValues` and
     * `loadData` read the warning texts and the default locale from it.
     */
    private static ListResourceBundle emailsLangRess;

    /**
     * Parsed template: `texte` holds the literal pieces and `vars` the placeholder names in
     * between, with `texte[i]` standing before `vars[i]`. For `A<%x%>B`, `texte` is [A, B] and
     * `vars` is [x].
     */
    private class Template
    {
        /**
         * True unless the file name ends in `.txt`, as decided in `getTemplate`.
         */
        private boolean isHtml;

        /**
         * True when the template contains the `<%logo%>` placeholder.
         */
        private boolean logo;

        private boolean subtemplate;

        private boolean subtemplateLast;

        /**
         * Decoded as UTF-8. Normally it has one element more than `vars`, and `zusammensetzen`
         * relies on that to append the trailing piece.
         */
        private String[] texte;

        /**
         * Placeholder names, lowercased during parsing, and possibly prefixed with `mailto:`.
         */
        private String[] vars;

        /**
         * contains any subtemplate in the main mail
         */
        private boolean containsSubtemplates()
        {
            // True when either the full-history or the last-step subtemplate placeholder occurs,
            // which makes `run` render step rows.
            return subtemplate || subtemplateLast;
        }

        /**
         * checks if the template has the placeholder for the orders text
         */
        private boolean containsAnfrageTextPlaceholder()
        {
            // Only the exact name `auftrag` counts; a `mailto:auftrag` placeholder does not mark
            // the request text as used.
            for( String v : vars )
            {
                if( v.equals( "auftrag" ) )
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * contains the Step text placeholder in any template part
         */
        private boolean containsReaStepTextPlaceholder()
        {
            // Looks for `was`, the placeholder that `getString` fills with a step's text. It is
            // checked on the subtemplate, so each rendered row's step id gets recorded.
            for( String v : vars )
            {
                if( v.equals( "was" ) )
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Konstruktor
     */
    public AutoMail( final Map<String, String> table, int typ, String producer )
    {
        // The finder and the metadata are created first because `putServerURLValue` and the later
        // address checks use them.
        replacementFinder = new TemplatePlaceholderReplacementFinder();
        mailMetaData = new MailMetaData();

        // Loaded before `putValues` because the four warning types read their message text from
        // this bundle.
        emailsLangRess = (ListResourceBundle)ListResourceBundle.getBundle( "lang.EMailMsg", ServerUtilities.serverLocale );

        // Only stores the reference; the type-specific values and the server URL are then written
        // straight into the caller's map.
        data = table;
        myTyp = typ;
        putValues( data, typ, producer );
        putServerURLValue( data );
    }

    /**
     * Makes the server URL end in a slash, so a value ending in `/hd` becomes `/hd/` and templates
     * can append paths directly.
     */
    private void putServerURLValue( Map<String, String> table )
    {
        // passt zusaetzlich ein potentielles "/" am Ende an.
        String replacement = replacementFinder.getReplacementForPlaceholderServerURL();
        if( !replacement.endsWith( "/" ) )
        {
            replacement = replacement + "/";
        }

        table.put( KEY_SERVERURL, replacement ); //$NON-NLS-1$       
    }

    private void putValues( Map<String, String> table, int typ, String producer )
    {
        // The configured mail format picks the template extension. `getTemplate` later decides
        // HTML mode from that extension alone.
        boolean htmlMail = "html".equals( MAIL_FORMAT.get() );
        // An unknown type code matches no case and leaves the table unchanged.
        switch( typ )
        {
            case ANFRAGE_USER :
                table.put( KEY_TO_TYP, TO_TYP_USER );
                table.put( KEY_TYP_DESCRIPTION, "IMAP new Order" ); //$NON-NLS-1$
                break;
            case ANFRAGE_DISP :
                table.put( KEY_TO_TYP, TO_TYP_ALL_DISP );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "anfrage.html" : "anfrage.txt" );
                table.put( KEY_TYP_DESCRIPTION, "New Request Dispatcher" ); //$NON-NLS-1$
                // Only producer values longer than six characters are stored. `isAddressValid`
                // later drops any recipient equal to the producer, so a shorter value means no
                // originator filtering from this source.
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case AUTORISIEREN_USER :
                table.put( KEY_TO_TYP, TO_TYP_USER );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "autorisierenuser.html" : "autorisierenuser.txt" );
                table.put( KEY_TYP_DESCRIPTION, "New Order User" ); //$NON-NLS-1$
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case AUTORISIEREN_RES :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "autorisierenres.html" : "autorisierenres.txt" );
                table.put( KEY_TYP_DESCRIPTION, "New Order Resource" ); //$NON-NLS-1$
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case MAILEINGANG_RES :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "maileingangres.html" : "maileingangres.txt" );
                table.put( KEY_TYP_DESCRIPTION, "New Mail" ); //$NON-NLS-1$
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case MAILEINGANG_DISP :
                table.put( KEY_TO_TYP, TO_TYP_DISP );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "maileingangdisp.html" : "maileingangdisp.txt" );
                table.put( KEY_TYP_DESCRIPTION, "New Mail" ); //$NON-NLS-1$
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case WIEDERVORLAGE :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "vorlage.html" : "vorlage.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Reminder" ); //$NON-NLS-1$
                break;
            case MANU_ESCALATION_DISP :
                table.put( KEY_TO_TYP, TO_TYP_DISP );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "manueskadisp.html" : "manueskadisp.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Manual Escalation" ); //$NON-NLS-1$
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case MANU_ESCALATION_RES :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "manueskares.html" : "manueskares.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Manual Escalation" ); //$NON-NLS-1$
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case AUTO_ESCALATION_DISP :
                table.put( KEY_TO_TYP, TO_TYP_DISP );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "autoeskadisp.html" : "autoeskadisp.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Automatic Escalation" ); //$NON-NLS-1$
                break;
            case AUTO_ESCALATION_RES :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "autoeskares.html" : "autoeskares.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Automatic Escalation" ); //$NON-NLS-1$
                break;
            case AUTO_MAHNUNG_DISP :
                table.put( KEY_TO_TYP, TO_TYP_DISP );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "automahn.html" : "automahn.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Deadline expired" ); //$NON-NLS-1$
                break;
            case AUTO_MAHNUNG_RES :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "automahn.html" : "automahn.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Deadline expired" ); //$NON-NLS-1$
                break;
            case BEENDEN :
                table.put( KEY_TO_TYP, TO_TYP_USER );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "beenden.html" : "beenden.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Order finished" ); //$NON-NLS-1$
                if( producer != null && producer.length() > 6 )
                {
                    table.put( KEY_PRODUCER, producer );
                }
                break;
            case ERROR :
                table.put( KEY_TO_TYP, TO_TYP_USER );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "error.html" : "error.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Error Message" ); //$NON-NLS-1$
                break;
            case NEW_INCIDENT :
                table.put( KEY_TO_TYP, TO_TYP_UNKNOWN );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "newincident.html" : "newincident.txt" );
                table.put( KEY_TYP_DESCRIPTION, "New Problem Link" ); //$NON-NLS-1$
                break;
            case LOOP_ERROR :
                table.put( KEY_TO_TYP, TO_TYP_ALL_DISP );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "loop-error.html" : "loop-error.txt" );
                table.put( KEY_TYP_DESCRIPTION, TYP_DESCRIPTION_LOOP ); //$NON-NLS-1$
                break;
            case ESCA_WARN_YELLOW :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Escalation threshold yellow" ); //$NON-NLS-1$
                // `getString` throws `MissingResourceException` when the bundle lacks the key.
                // That exception escapes the constructor.
                table.put( KEY_WARNING_MSG_KEY, emailsLangRess.getString( "Esca_Gelb" ) ); //$NON-NLS-1$
                break;
            case ESCA_WARN_RED :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Escalation threshold red" ); //$NON-NLS-1$
                table.put( KEY_WARNING_MSG_KEY, emailsLangRess.getString( "Esca_Rot" ) ); //$NON-NLS-1$
                break;
            case DEAD_WARN_YELLOW :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Deadline threshold yellow" ); //$NON-NLS-1$
                table.put( KEY_WARNING_MSG_KEY, emailsLangRess.getString( "Dead_Gelb" ) ); //$NON-NLS-1$
                break;
            case DEAD_WARN_RED :
                table.put( KEY_TO_TYP, TO_TYP_RES );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "warning.html" : "warning.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Deadline threshold red" ); //$NON-NLS-1$
                table.put( KEY_WARNING_MSG_KEY, emailsLangRess.getString( "Dead_Rot" ) ); //$NON-NLS-1$
                break;
            case NO_NEW_TICKETS :
                table.put( KEY_TO_TYP, TO_TYP_USER );
                table.put( KEY_TEMPLATE_NAME, htmlMail ? "nonewticket.html" : "nonewticket.txt" );
                table.put( KEY_TYP_DESCRIPTION, "Only Existing Tickets Allowed" ); //$NON-NLS-1$
                break;
            case TRIGGER_MAIL :
                // Keeps a recipient kind that the caller already put into the table; only a
                // missing one defaults to the ticket's user.
                if( table.get( KEY_TO_TYP ) == null )
                {
                    table.put( KEY_TO_TYP, TO_TYP_USER ); //default, can be overwritten in the table      
                }
                table.put( KEY_TYP_DESCRIPTION, "Triggered Mail" ); //$NON-NLS-1$
        }
    }

    /**
     * collects the data from the persistent storage medium
     * 
     * @throws Exception An exception.
     */
    private boolean loadData() throws Exception
    {
        // Fills `data` from the ticket row, the resource, the user and the dispatcher, then
        // resolves the default recipients and sender. Any exception is held in `loadError` and
        // rethrown only after all JDBC handles are closed. It returns false when the ITIL settings
        // of a `NEW_INCIDENT` mail say to send nothing.
        Exception loadError = null;
        Connection con = null;
        PreparedStatement pr = null;
        ResultSet rs = null;
        String account = null;
        boolean dropTheMail = false;

        // Default Sortierreihenfolge der SubTemplates
        data.put( KEY_SUBTEMPLATESORTORDER, SUBTEMPLATE_ORDER.get() );
        // The logo path is stored only when it is configured and non-empty, because `run` checks
        // the key's presence before it attaches a logo.
        String dummy = MAIL_LOGO_FILE.get();
        if( dummy != null && dummy.length() > 0 )
        {
            data.put( KEY_LOGO_FILE_KEY, dummy );
        }
        try
        {
            // Connection from the `HDS` pool, closed in the `finally` block together with the
            // statement and result set.
            con = ServerUtilities.getJJServer().getConnection( "HDS" );
            pr = con.prepareStatement( DATA_QUERY );
            // `run` calls this method only with a non-empty `aufID`. A non-numeric value throws
            // `NumberFormatException`, which is collected and rethrown like any other error.
            pr.setInt( 1, Integer.parseInt( aufID ) );
            rs = pr.executeQuery();
            // A missing ticket row throws an exception naming the mail description and the id, and
            // `run` logs it as a failed mail.
            if( rs.next() )
            {
                bunID = rs.getString( "BunID" );
                // For new incidents, the linked ITIL entry decides the recipient. Example:
                // `MsgTyp` 3 with an 8-character or longer `MsgEmail` sends to that address, while
                // a shorter or null address drops the mail.
                if( myTyp == NEW_INCIDENT )
                {
                    // Evtl. unerwuenschte Adressen nicht beruecksichtigen.
                    int itilWer = rs.getInt( KEY_ITIL_MESSAGE_TYPE );
                    if( itilWer == ITIL_INCIDENT_NO_MAIL )
                    {
                        dropTheMail = true;
                    }
                    else if( itilWer == ITIL_INCIDENT_OWNER_MAIL )
                    {
                        data.put( KEY_TO_TYP, TO_TYP_USER );
                    }
                    else if( itilWer == ITIL_INCIDENT_RESOURCE_MAIL )
                    {
                        data.put( KEY_TO_TYP, TO_TYP_RES );
                    }
                    else if( itilWer == ITIL_INCIDENT_ADDRESS_MAIL )
                    {
                        String msgEmail = rs.getString( KEY_ITIL_MESSAGE_ADDRESS );
                        // Addresses shorter than eight characters are treated as unusable, and the
                        // mail is dropped.
                        if( msgEmail != null && msgEmail.length() >= 8 )
                        {
                            data.put( KEY_EMAIL_EMPF, msgEmail );
                        }
                        else
                        {
                            dropTheMail = true;
                        }
                    }
                }
                if( !dropTheMail )
                {
                    // Ermitteln ob die Ressource gerade an oder abwesend ist
                    boolean resAvailable = false;
                    // A failing availability lookup is logged and leaves the flag false, so the
                    // load goes on.
                    try
                    {
                        int resId = rs.getInt( "ResID" );
                        if( resId > 0 )
                        {
                            resAvailable = ResourceTimelineManager.getInstance().isResourceAccessibleNow( resId );
                        }
                    }
                    catch( Exception ex )
                    {
                        HDLogger.error( ex );
                    }
                    data.put( KEY_RESANWESEND, String.valueOf( resAvailable ) );

                    // Beachte ggf. die Rechte von Ressourcen für den Versand von Anlagen
                    boolean sendAttachments =
                        (rs.getInt( "Rechte" ) & 4) != 0;
                    if( sendAttachments && TO_TYP_RES.equals( data.get(KEY_TO_TYP) ))
                    {
                        data.put( KEY_SENDATTACHMENTS, "true" );
                    }
                    else
                    {
                        data.put( KEY_SENDATTACHMENTS, "false" );
                    }

                    //Da ich die extensions mehrmals brauche, merk ich sie mir am Anfang
                    extensions = ServerPluginManager.getInstance().get( TableColumnDatabaseFieldModificationProvider.class );

                    data.put( KEY_FIRMA, COMPANY_ADDRESS.get() );
                    int kategoryID = rs.getInt( "BetID" );
                    // A category id of zero or below stores an empty category. A failing path
                    // lookup is only logged, and the key then keeps whatever value the map already
                    // had.
                    if( kategoryID > 0 )
                    {
                        try
                        {
                            String categoryPathOrThrow = CategoryManager.getInstance().findCategoryPathOrThrow( kategoryID );
                            data.put( KEY_KATEGORIE, categoryPathOrThrow );
                        }
                        catch( Exception e )
                        {
                            HDLogger.error( e );
                        }
                    }
                    else
                    {
                        data.put( KEY_KATEGORIE, "" );
                    }

                    // The three-argument `setParam` stores an empty string for null columns, so
                    // later code can rely on these keys being present.
                    setParam( rs, "Auftrag", KEY_AUFTRAG );
                    // Stored as text, so `getPlatzhalter` can compare it with the template's HTML
                    // mode when it inserts the request text.
                    boolean ishtml = rs.getInt( "ishtml" ) != 0;
                    data.put( KEY_ISHTML, String.valueOf( ishtml ) );
                    setParam( rs, "DerBetreff", KEY_BETREFF );
                    setParam( rs, "spezFeld", KEY_KENNUNG );
                    setParam( rs, "PriID", KEY_PRIID );
                    setParam( rs, "WFID", KEY_WORKFLOW );
                    setParam( rs, "PriBezeichnung", KEY_PRIBEZEICHNUNG );
                    setParam( rs, "ResBezeichnung", KEY_RESBEZEICHNUNG );
                    // Cleared on every load, so `info` is empty unless something writes it later.
                    data.put( KEY_INFO, "" );
                    setParam( rs, "Email", KEY_EMAIL );

                    // Falls die Ressource einen Mitteilungstext mit Datum von bis besitzt, welcher in diesem Zeitraum liegt, 
                    // trage diesen ein. Ansonsten leere den String in "data", da dieser von vorherigen Mails existieren kann.
                    Timestamp tstart = rs.getTimestamp( "MsgVon" );
                    Timestamp tend = rs.getTimestamp( "MsgBis" );

                    if( (tstart != null && tstart.getTime() >= System.currentTimeMillis())
                        || (tend != null && tend.getTime() <= System.currentTimeMillis()) )
                    {
                        data.put( KEY_RESMSGTEXT, "" );

                    }
                    else
                    {
                        setParam( rs, "MsgText", KEY_RESMSGTEXT );
                    }

                    setParam( rs, "GebBezeichnung", KEY_LOCATIONBEZEICHNUNG );
                    setParam( rs, "Adresse", KEY_ADRESSE );
                    setParam( rs, "GroupName", KEY_BENUTZERGRUPPE );
                    // Defaults to empty. With a resolvable user it becomes the display name, and
                    // then the login id of the first login whose source is `system`, if there is
                    // one.
                    data.put( KEY_USERNAME, "" );
                    // `wasNull` must follow `getInt` directly, because `getInt` returns 0 for SQL
                    // null; a null `UsrID` comes from the outer join when the ticket has no user.
                    int userId = rs.getInt( "UsrID" );
                    if( !rs.wasNull() )
                    {
                        UserAccount ua = HDUsersAndGroups.getUserAccount( userId );
                        if( ua != null )
                        {
                            data.put( KEY_USERNAME, ua.getDisplayName() );
                            List<LoginSettings> logins = ua.getLoginSettings();
                            for( LoginSettings login : logins )
                            {
                                if( "system".equals( login.getLoginSource() ) )
                                {
                                    data.put( KEY_USERNAME, login.getLoginID() );
                                    break;
                                }
                            }
                        }
                        // These user fields are written only when the ticket has a user, so
                        // otherwise they keep any values already in the map.
                        setParam( rs, "Nachname", KEY_NACHNAME );
                        setParam( rs, "Vorname", KEY_VORNAME );
                        setParam( rs, "Telefon", KEY_TELEFON );
                        setParam( rs, "UserEmail", KEY_USEREMAIL );
                        setParam( rs, "Zimmer", KEY_ZIMMER );
                        setParam( rs, "Computername", KEY_COMPUTERNAME );
                        setParam( rs, "Abteilung", KEY_ABTEILUNG );
                        setParam( rs, "Kostenstelle", KEY_KOSTENSTELLE );
                        setParam( rs, "Frei1", KEY_BENUTZERFREI1 );
                        setParam( rs, "Frei2", KEY_BENUTZERFREI2 );
                        setParam( rs, "Frei3", KEY_BENUTZERFREI3 );
                        setParam( rs, "Frei4", KEY_BENUTZERFREI4 );
                        setParam( rs, "Frei5", KEY_BENUTZERFREI5 );
                    }

                    setParam( rs, "KlassenName", KEY_KLASSIFIZIERUNG );
                    setParam( rs, "KlasseInfo", KEY_KLASSIFIZIERUNGINFO );
                    setParam( rs, "Status", KEY_STATUS );
                    setParam( rs, "StatusBezeichnung", KEY_STATUSBEZEICHNUNG );
                    // The stored editor name is replaced by the display name of the account behind
                    // `LastEditorID` when that account resolves.
                    setParam( rs, "Bearbeiter", KEY_LETZTERBEARBEITER );
                    int lastEditorIntID = rs.getInt( "LastEditorID" );
                    if( !rs.wasNull() )
                    {
                        UserAccount userAccount = HDUsersAndGroups.getUserAccount( lastEditorIntID );
                        if( userAccount != null )
                        {
                            data.put( KEY_LETZTERBEARBEITERGUID, userAccount.getID().toString() );
                            data.put( KEY_LETZTERBEARBEITER, userAccount.getDisplayName() );
                        }
                    }
                    setParam( rs, "BunFeld1", KEY_AUFTRAGFREI1 );
                    setParam( rs, "BunFeld2", KEY_AUFTRAGFREI2 );
                    setParam( rs, "BunFeld3", KEY_AUFTRAGFREI3 );
                    setParam( rs, "BunFeld4", KEY_AUFTRAGFREI4 );
                    setParam( rs, "BunFeld5", KEY_AUFTRAGFREI5 );
                    setParam( rs, "BunFeld6", KEY_AUFTRAGFREI6 );
                    setParam( rs, "BunFeld7", KEY_AUFTRAGFREI7 );
                    setParam( rs, "ItilBezeichnung", KEY_ITILBEZEICHNUNG );
                    // A null or `xx` language falls back to the bundle's `LOKALE` entry.
                    String lokaleWert = rs.getString( "SprID" );
                    if( lokaleWert == null || "xx".equals( lokaleWert ) )
                    {
                        lokaleWert = emailsLangRess.getString( "LOKALE" );
                    }
                    String dateTimePattern;
                    // Only `en` selects the English patterns; every other language uses the German
                    // ones. `datepattern` is kept for the subtemplate rows.
                    if( "en".equals( lokaleWert ) ) //$NON-NLS-1$
                    {
                        dateTimePattern = DATE_TIME_ENGLISH;
                        datepattern = DATE_ENGLISH;
                    }
                    else
                    {
                        dateTimePattern = DATE_TIME_DEUTSCH;
                        datepattern = DATE_DEUTSCH;
                    }
                    data.put( KEY_LOCALE, lokaleWert );
                    // Shared by the date fields below; its pattern follows the ticket language
                    // chosen just above.
                    dateFormatter = new SimpleDateFormat( dateTimePattern );
                    setParam( rs, "DeadlineZeit", KEY_DEADLINEZEIT, dateFormatter );
                    setParam( rs, "AnfrageDatum", KEY_ANFRAGEDATUM, dateFormatter );
                    // `SummeZeit` and `SollZeit` are each read twice: once formatted by
                    // `MinutenFeld`, and once as raw minutes with `0` as the default for further
                    // calculations.
                    Format minutenUmrechnung = new MinutenFeld();
                    setParam( rs, "SummeZeit", KEY_SUMMEZEIT, minutenUmrechnung );
                    setParam( rs, "SummeZeit", KEY_SUMMEZEITVALUE, "0" );//immer Minuten ohne Formatierung -> dient zur Weiterberechnung
                    setParam( rs, "SollZeit", KEY_SOLLZEIT, minutenUmrechnung );
                    setParam( rs, "SollZeit", KEY_SOLLZEITVALUE, "0" );//immer Minuten ohne Formatierung -> dient zur Weiterberechnung
                    // When `AnfrageDatum` is null, `toGMTString` throws, the catch swallows it,
                    // and the GMT key stays unset.
                    try
                    {
                        Timestamp date = rs.getTimestamp( "AnfrageDatum" );
                        data.put( KEY_ANFRAGEDATUMGMT, date.toGMTString() );
                    }
                    catch( Throwable e )
                    {
                    }
                    setParam( rs, "BearbeitungsDatum", KEY_BEARBEITUNGSDATUM, dateFormatter );
                    setParam( rs, "WiedervorlageDatum", KEY_WVZEIT, dateFormatter );

                    // Runs after `KEY_LOCALE` is stored, because `getFormatingLocale` reads the
                    // language from `data`.
                    Locale loc = getFormatingLocale( lokaleWert );
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.LONG,
                        DateFormat.SHORT,
                        loc );

                    // Ermittle Ressourcen Kosten
                    NumberFormat numFormatter = NumberFormat.getCurrencyInstance( loc );
                    // Cost is rate × minutes / 60. Example: rate 60.0 and 90 minutes give 90.0,
                    // formatted as currency in `loc`; a zero rate or zero minutes leaves both keys
                    // empty.
                    double std = rs.getDouble( "Stundensatz" ); //Stundensatz
                    int minuten = rs.getInt( "SummeZeit" ); //Summezeit in Minuten
                    if( std > 0 && minuten > 0 )
                    {
                        data.put( KEY_RESSOURCESTUNDENSATZ, numFormatter.format( std ) );
                        data.put( KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ, numFormatter.format( (std * (double)minuten) / 60.0 ) );
                    }
                    else
                    {
                        data.put( KEY_RESSOURCESTUNDENSATZ, "" );
                        data.put( KEY_ZEIT_MAL_RESSOURCESTUNDENSATZ, "" );
                    }

                    // Ermittle das aktuelle Datum
                    String zeit = dateFormat.format( new Timestamp( System.currentTimeMillis() ) );
                    int posTrennen = zeit.indexOf( ':' ) - 5;
                    posTrennen = zeit.indexOf( ' ', posTrennen ) + 1;
                    data.put( KEY_DATE, zeit.substring( 0, posTrennen ) );
                    data.put( KEY_TIME, zeit.substring( posTrennen ) );

                    // ermittle den Dispatcher
                    int disID = rs.getInt( "DisID" );
                    if( rs.wasNull() )
                    {
                        disID = -1;
                    }

                    // Reuses the open connection; `readDispatcherData` closes only its own
                    // statement and result set.
                    readDispatcherData( con, disID );

                    //die andere Hauptoverbe - festzustellen zu wem gehoert das Postfach
                    account = rs.getString( "EmailEingang" );
                    // `run` uses this flag so that dispatcher mails are sent only for undispatched
                    // tickets and resource mails only for dispatched ones.
                    boolean dispatched = (rs.getInt( "AutorisierenReaID" ) != 0);
                    data.put( KEY_ISDISPATCHED, Boolean.toString( dispatched ) );
                    anfReaId = rs.getInt( "AnfReaID" );
                }
            }
            else
            {
                throw new Exception( "Keine Daten " + data.get( KEY_TYP_DESCRIPTION ) + " " + aufID );
            }
            // Sender and recipient resolution, skipped for dropped mails. Values the caller
            // supplied are kept; only missing ones are filled in.
            if( !dropTheMail )
            {
                // Suche Dispatcher E-Mails
                data.put( KEY_MAILTODISPATCHER, getDispatcherEmails() );

                // Only mailbox names with the `er_` prefix are used, with the prefix removed, so
                // `er_support` becomes `support`. Any other value becomes empty and disables step
                // 2.
                if( account != null && account.startsWith( "er_" ) )
                {
                    account = account.substring( 3 );
                }
                else
                {
                    account = "";
                }
                data.put( KEY_EMAILEINGANG, account );
                //Absender konfigurieren
                //Reihen folge
                //1. bereits vorhanden
                //2. EmailAdresse verwenden, die vom Anlegen stammt z.B. darueber 
                //3. Default je nach Auftrags-Art
                //4. allgemeiner Default

                dummy = data.get( KEY_EMAIL_SEND );
                // Flags for values already present in the map, whether from the caller, a trigger
                // table or the ITIL address above.
                boolean foundSender = dummy != null && dummy.length() > 0;
                dummy = data.get( KEY_EMAIL_EMPF );
                boolean foundEmf = dummy != null && dummy.length() > 0;
                //2. 
                if( !foundSender && account.length() > 0 )
                {
                    EmailAccount emailAccount = EmailReader_Main.MAIL_ACCOUNTS.get().get( account );
                    if( emailAccount != null )
                    {
                        foundSender = AutoMail.putAbsenderFrom( data, emailAccount.getFrom(), emailAccount.getFromName() );
                    }
                }

                //3. 
                if( TO_TYP_USER.equals( data.get( KEY_TO_TYP ) ) )
                {
                    if( !foundEmf && data.get( KEY_USEREMAIL ) != null )
                    {
                        data.put( KEY_EMAIL_EMPF, data.get( KEY_USEREMAIL ) );
                    }
                    if( !foundSender )
                    {
                        foundSender = AutoMail.putAbsenderFrom( data, MAIL_USERS_DEF_ABSENDER.get(),
                            MAIL_USERS_DEF_ABSENDER_NAME.get() );
                    }
                }
                else if( TO_TYP_RES.equals( data.get( KEY_TO_TYP ) ) )
                {
                    if( !foundEmf )
                    {
                        data.put( KEY_EMAIL_EMPF, data.get( KEY_EMAIL ) );
                    }
                    MailResourceToAbsenderAndAliasMap mailAbsenderResourceMap = MAIL_RESOURCE_TO_ABSENDER_AND_ALIAS_MAP
                        .get();
                    String resourceBezeichnung = data.get( KEY_RESBEZEICHNUNG );
                    String alias = mailAbsenderResourceMap.getAlias( resourceBezeichnung );
                    String absender = mailAbsenderResourceMap.getAbsender( resourceBezeichnung );
                    if( putAbsenderFrom( data, absender, alias ) )
                    {
                        foundSender = true;
                    }
                    if( !foundSender )
                    {
                        foundSender = AutoMail.putAbsenderFrom( data, MAIL_RESOURCES_DEF_ABSENDER.get(),
                            MAIL_RESOURCES_DEF_ABSENDER_NAME.get() );
                    }
                }
                else if( TO_TYP_ALL_DISP.equals( data.get( KEY_TO_TYP ) ) || TO_TYP_DISP.equals( data.get( KEY_TO_TYP ) ) )
                {
                    if( !foundEmf && TO_TYP_ALL_DISP.equals( data.get( KEY_TO_TYP ) ) )
                    {
                        data.put( KEY_EMAIL_EMPF, data.get( KEY_MAILTODISPATCHER ) );
                    }
                    else if( !foundEmf && TO_TYP_DISP.equals( data.get( KEY_TO_TYP ) ) )
                    {
                        String addr = data.get( KEY_EMAIL_DISP );
                        if( Mail.getEmailAddress( addr ) == null )
                        {
                            data.put( KEY_EMAIL_EMPF, data.get( KEY_MAILTODISPATCHER ) );
                        }
                        else
                        {
                            data.put( KEY_EMAIL_EMPF, addr );
                        }
                    }
                    // Loop error mails also reach the resource, separated by a semicolon, which
                    // `getrecipients` later splits on.
                    if( TYP_DESCRIPTION_LOOP.equals( data.get( KEY_TYP_DESCRIPTION ) ) )
                    {
                        String resourceAddress = data.get( KEY_EMAIL );
                        if( resourceAddress != null && resourceAddress.length() > 0 )
                        {
                            String dispatcherAdresses = data.get( KEY_EMAIL_EMPF );
                            if( dispatcherAdresses != null && dispatcherAdresses.length() > 0 )
                            {
                                data.put( KEY_EMAIL_EMPF, dispatcherAdresses + ";" + resourceAddress );
                            }
                            else
                            {
                                data.put( KEY_EMAIL_EMPF, resourceAddress );
                            }
                        }
                    }
                }
            }
        }
        catch( Exception e )
        {
            HDLogger.debug( "Fehler in NewMail.loadData" ); //$NON-NLS-1$
            loadError = e;
        }
        finally
        {
            // Each close is guarded separately, so a null handle (for example when no connection
            // was obtained) or a failing close does not skip the others.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                pr.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                con.close();
            }
            catch( Throwable e )
            {
            }
        }
        if (loadError != null)
        {
            throw loadError;
        }
        // False only when the ITIL rules dropped the mail; `run` then returns without sending.
        return !dropTheMail;
    }

    /**
     * Prueft ob schon ein Absender konfiguriert wurde, falls nicht wird einer gesucht über die kategorie, bei bedarf wird standardwere
     * verwendet.
     */
    private void setSender()
    {
        //.. beritis setzen falls der noch nicht existiert
        String sender = data.get( KEY_EMAIL_SEND );
        // A sender already set, by the caller or by `loadData`, is kept unchanged.
        if( sender != null && sender.length() > 0 ) { return; }

        // Search order: first an account whose category equals the ticket category, then the last
        // account that matches `MAIL_FROM` or owns a parent category, then the first account with
        // any sender, and finally `MAIL_FROM` with the display name `HelpDesk`.
        EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
        String kategorie = data.get( KEY_KATEGORIE );
        kategorie = kategorie != null ? kategorie : ""; //$NON-NLS-1$
        EmailAccount defaultAccount = null;
        for( EmailAccount emailAccount : accounts )
        {
            String accKat = ""; //$NON-NLS-1$
            try
            {
                // A failing category lookup is logged and leaves `accKat` empty, so only the
                // `MAIL_FROM` comparison can still select that account.
                Integer categoryId = emailAccount.getCategoryId();
                accKat = CategoryManager.getInstance().findCategoryPathOrThrow( categoryId );
            }
            catch( ServerDataException e )
            {
                HDLogger.error( e );
            }
            String accEm = emailAccount.getFrom();
            if( accEm != null && accEm.length() > 0 )
            {
                //Hirarchieebene 1
                if( kategorie.length() > 0 && kategorie.equals( accKat ) )
                {
                    if( AutoMail.putAbsenderFrom( data, accEm, emailAccount.getFromName() ) )
                    {
                        return;
                    }
                    //Hirarchieebene 2
                }
                else if( accEm.equalsIgnoreCase( MAIL_FROM.get() )
                    || (kategorie.length() > 0 && kategorie.startsWith( accKat + "\\" )) )
                {
                    defaultAccount = emailAccount;
                }
            }
        }
        if( defaultAccount != null )
        {
            if( AutoMail.putAbsenderFrom( data, defaultAccount.getFrom(), defaultAccount.getFromName() ) )
            {
                return;
            }
        }
        //Hirarchieebene 3
        for( EmailAccount emailAccount : accounts )
        {
            // Last account-based tier: the first account in list order that has a non-empty sender
            // address.
            if( AutoMail.putAbsenderFrom( data, emailAccount.getFrom(), emailAccount.getFromName() ) )
            {
                return;
            }
        }
        String email = MAIL_FROM.get();
        if( email.length() > 0 )
        {
            AutoMail.putAbsenderFrom( data, email, "HelpDesk" ); //$NON-NLS-1$
        }
    }

    /**
     * Writes the sender and its display name only for a non-empty address and reports whether it
     * did. An empty or null display name is replaced by the address itself. Callers use the result
     * to stop looking for a sender.
     */
    static public boolean putAbsenderFrom( Map<String, String> target, String email, String displayName )
    {
        if( email != null && email.length() > 0 )
        {
            target.put( KEY_EMAIL_SEND, email );
            if( displayName == null || displayName.length() == 0 )
            {
                target.put( KEY_EMAIL_SEND_DISP_NAME, email );
            }
            else
            {
                target.put( KEY_EMAIL_SEND_DISP_NAME, displayName );
            }
            return true;
        }
        return false;
    }

    /**
     * `LocalDateTime` values are converted back to `Timestamp` because the date formatters used
     * here format `java.util.Date` objects. Null columns become empty strings instead of being
     * formatted.
     */
    private void setParam( ResultSet rs, String colName, String paramName, Format formatter ) throws SQLException
    {
        Object value = rs.getObject( colName );
        if( value instanceof LocalDateTime )
        {
            value = rs.getTimestamp( colName );
        }
        if( value == null )
        {
            data.put( paramName, "" ); //$NON-NLS-1$
        }
        else
        {
            data.put( paramName, formatter.format( value ) );
        }
    }

    /**
     * Reads the column as text and stores `defaultValue` when it is null. `loadData` uses it for
     * raw minute counts with `0`.
     */
    private void setParam( ResultSet rs, String colName, String paramName, String defaultValue ) throws SQLException
    {
        Object val = rs.getString( colName );
        if( val == null )
        {
            data.put( paramName, defaultValue );
        }
        else
        {
            data.put( paramName, val.toString() );
        }
    }

    /**
     * Routes the value through `prepareValue`, so null becomes empty and extension-handled columns
     * get their display form.
     */
    private void setParam( ResultSet rs, String colName, String paramName ) throws SQLException
    {
        String val = prepareValue( rs, colName );
        data.put( paramName, val );
    }

    /**
     * Bereitet den Wert fuer die Suche Vor, dies beinhaltet z.B. DB-Wert zum Wert fuer den Menschen zu wandeln.
     * Bei Spezialfeldern wird die Extension beauftragt nach der modifizierung des Wertes.
     * 
     * @param rs ResultSet
     * @param colName Tabellenspaltenname
     * @return DB-Wert in MenschenValue konvertiert fuer die Suche.
     * @throws SQLException
     */
    private String prepareValue( ResultSet rs, String colName ) throws SQLException
    {
        // Null columns become empty strings. Otherwise the first extension that claims the column
        // converts the value to its display form with the `addresses` type, and the remaining
        // extensions are not asked.
        String val = rs.getString( colName );
        if( val == null )
        {
            return "";
        }

        for( TableColumnDatabaseFieldModificationProvider extension : extensions )
        {
            if( extension.providesFor( null, colName ) )
            {
                //Anwendertyp addresses: KEY_MAILTODISPATCHER, KEY_EMAIL, KEY_USEREMAIL, KEY_EMAIL_EMPF, KEY_EMAIL_SEND, KEY_EMAIL_DISP
                val = extension.getDisplayStringFor( val, "addresses" );
                break;
            }
        }
        return val;
    }

    /**
     * German date pattern by default. `loadData` switches it to English for `en` tickets, and
     * `loadSubtemplateData` formats step dates with it.
     */
    private String datepattern = DATE_DEUTSCH;

    /**
     * Set by `loadData` for the ticket-level date fields; `loadSubtemplateData` uses its own local
     * formatter.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Stores the dispatcher's id, display name, system login and address when a non-deleted user
     * row exists. With no row nothing is written. Errors are logged and not rethrown, and the
     * caller keeps ownership of `con`.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "No user value is used for the internal statement" )
    private void readDispatcherData( Connection con, int disID )
    {
        Statement st = null;
        ResultSet rs = null;
        try
        {
            st = con.createStatement();
            rs = st.executeQuery( "Select Email From tblUser Where geloescht = 0 AND UsrID = " + disID ); //$NON-NLS-1$
            if( rs.next() )
            {
                // Written only after the user row is found.
                data.put( KEY_DISID, Integer.toString( disID ) );
                UserAccount ua = HDUsersAndGroups.getUserAccount( disID );
                if( ua != null )
                {
                    // The display name is stored first; the login id of the first `system` login
                    // goes into a separate key.
                    data.put( KEY_DISPATCHER, ua.getDisplayName() );
                    List<LoginSettings> logins = ua.getLoginSettings();
                    for( LoginSettings login : logins )
                    {
                        if( "system".equals( login.getLoginSource() ) )
                        {
                            data.put( KEY_DISPATCHERUSR, login.getLoginID() );
                            break;
                        }
                    }
                }

                // A null address becomes empty; `loadData` then finds no valid address and falls
                // back to the full dispatcher list.
                String em = rs.getString( "Email" );
                if( em == null )
                {
                    data.put( KEY_EMAIL_DISP, "" );
                }
                else
                {
                    data.put( KEY_EMAIL_DISP, em );
                }
            }
        }
        catch( Exception e )
        {
            HDLogger.error( e );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    /**
     * A configured dispatcher list wins outright. Otherwise the first address of every active
     * dispatcher account is collected, trimmed, lowercased, deduplicated and joined with
     * semicolons. It returns an empty string when nothing is found.
     */
    private String getDispatcherEmails()
    {
        String dummy = MAILTO_DISPATCHER.get();
        if( dummy != null && dummy.length() > 0 )
        {
            return dummy;
        }
        // A null id set yields an empty list rather than an exception.
        Set<GUID> dispatcherIDs = SupporterUserConditionTokenMatcher.getDispatcherIDs();
        if( dispatcherIDs == null )
        {
            return "";
        }
        UserManager manager = UserManager.getInstance();
        HashSet<String> addresses = new HashSet<String>();
        StringBuilder buf = null;
        for( GUID guid : dispatcherIDs )
        {
            UserAccount account = manager.getUserAccount( guid );
            if( account == null || !account.isActive() )
            {
                continue;
            }
            String firstEmailAddress = EmailAddressHelper.get().getFirstEmailAddress(
                account.getValue( UsersAndGroups.FIELD_EMAIL ) );
            if( firstEmailAddress == null )
            {
                continue;
            }
            // Trimming and lowercasing lets addresses that differ only in letter case or
            // surrounding spaces collapse into one entry in `addresses`.
            firstEmailAddress = firstEmailAddress.trim().toLowerCase();
            buf = addAddress( firstEmailAddress, buf, addresses );
        }
        return buf == null ? "" : buf.toString();
    }

    /**
     * Appends the address unless it was seen before. It returns the builder because the first
     * address creates it, so a null result means nothing was added yet.
     */
    private StringBuilder addAddress( String address, StringBuilder buf, HashSet<String> addresses )
    {
        if( !addresses.contains( address ) )
        {
            addresses.add( address );
            if( buf == null )
            {
                buf = new StringBuilder( address );
            }
            else
            {
                buf.append( ';' ).append( address );
            }
        }
        return buf;
    }

    // Locale-getCountry() ermittelt nur mit System Properties user.country=..
    // Das reicht nicht -> daher ueber Spezial-ConfigurationProperty
    private Locale getFormatingLocale( String lang )
    {
        // The country comes from the `vm.user.country` setting when it has exactly two characters;
        // otherwise the JVM default country is used.
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        String country = configuration.get( "vm.user.country" );
        if( country == null || country.length() != 2 )
        {
            // Falls die Variable nicht definiert ist, nehme Standard Mechanismus mit System Properties 
            country = Locale.getDefault().getCountry();
        }

        // The language comes from the map's locale entry rather than the `lang` argument; both
        // callers pass that same value. Example: `de` gives German with the country above, and any
        // other value gives English.
        if( "de".equals( data.get( KEY_LOCALE ) ) )
        {
            return new Locale( "de", country ); //$NON-NLS-1$
        }
        return new Locale( "en", country ); //$NON-NLS-1$
    }

    /**
     * Renders `subTemplate` once per matching step row and returns the concatenation. It returns
     * an empty string when the subtemplate could not be loaded. Rows for user mails exclude
     * actions hidden from users. Query errors are logged, and the rows collected so far are still
     * rendered. Step ids are added to the given set when the subtemplate shows step text.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "this is definitely safe because we're only optionally adding DESC to the end" )
    private String loadSubtemplateData( boolean html, Template subTemplate, Set<Integer> listOfReasWhoseTextIsUsedInMail )
    {
        // `getTemplate` returns null for a missing or unreadable file, so a missing subtemplate
        // renders as empty.
        if( subTemplate == null )
        {
            return "";
        }

        // Datenbankverbindung aufbauen und zur Datenbank verbinden
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        // Abfragestring der Realisierungen zusammensetzen
        String order = ""; //$NON-NLS-1$
        // `LastTop` and `LastOnly` both sort descending, so the newest step comes first;
        // `LastOnly` additionally stops after one usable row.
        boolean lastOnly = "LastOnly".equals( data.get( KEY_SUBTEMPLATESORTORDER ) ); //$NON-NLS-1$
        if( "LastTop".equals( data.get( KEY_SUBTEMPLATESORTORDER ) ) || lastOnly )
        {
            order = " DESC"; // letzte passende solle ganz oben stehen //$NON-NLS-1$
        }

        Vector<String[]> templData = new Vector<String[]>();

        try
        {
            con = ServerUtilities.getJJServer().getConnection( "HDS" );
            st = con.createStatement();
            // benutzersicht
            if( TO_TYP_USER.equals( data.get( KEY_TO_TYP ) ) )
            {
                rs = st.executeQuery( "SELECT tblRealisierung.ReaID, tblRealisierung.StartZeit, tblRealisierung.EndZeit, " //$NON-NLS-1$
                    + "tblRealisierung.was, tblRealisierung.ishtml, tblRealisierung.UserID, tblRealisierung.DisplayName, tblRealisierung.Stundensatz, " //$NON-NLS-1$
                    + "tblRealisierung.EmailIn, tblRealisierung.EmailAn, tblRealisierung.EmailCC, tblAktionen.AktID, tblAktionen.AktBezeichnung as Aktion " //$NON-NLS-1$
                    + "FROM tblRealisierung, tblAktionen WHERE tblRealisierung.AktID = tblAktionen.AktID AND tblAktionen.UserInVis = 0 " //$NON-NLS-1$
                    + "AND ( (tblRealisierung.BunID = " + aufID + " AND tblAktionen.Status > 100) " //$NON-NLS-1$ //$NON-NLS-2$
                    + "OR (tblRealisierung.OrgBunID = " + aufID + ") OR (tblRealisierung.BunID = " + bunID //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + " AND tblAktionen.Status >= 300 AND tblAktionen.Status < 400)) ORDER BY tblRealisierung.ReaID" + order ); //$NON-NLS-1$
            }
            else
            {
                // Ressourcensicht
                rs = st.executeQuery( "SELECT tblRealisierung.ReaID, tblRealisierung.StartZeit, tblRealisierung.EndZeit, " //$NON-NLS-1$
                    + "tblRealisierung.was, tblRealisierung.ishtml, tblRealisierung.UserID, tblRealisierung.DisplayName, tblRealisierung.Stundensatz, " //$NON-NLS-1$
                    + "tblRealisierung.EmailIn, tblRealisierung.EmailAn, tblRealisierung.EmailCC, tblAktionen.AktID, tblAktionen.AktBezeichnung as Aktion " //$NON-NLS-1$
                    + "FROM tblRealisierung, tblAktionen WHERE " //$NON-NLS-1$
                    + "tblRealisierung.AktID = tblAktionen.AktID AND ((tblRealisierung.BunID = " + aufID //$NON-NLS-1$
                    + " AND tblAktionen.Status >= 100) OR tblRealisierung.OrgBunID = " + aufID + ") " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + "ORDER BY tblRealisierung.ReaID" + order ); //$NON-NLS-1$
            }

            // Hole die Daten.
            Locale loc = getFormatingLocale( data.get( KEY_LOCALE ) );
            // Uses `datepattern`, as set by `loadData`, for the step date, and locale-dependent
            // short times for start and end.
            DateFormat dateFormatter = new SimpleDateFormat( datepattern );
            DateFormat timeFormatter = DateFormat.getTimeInstance(
                DateFormat.SHORT,
                loc );

            // Ermittle Ressourcen Kosten
            NumberFormat numFormatter = NumberFormat.getCurrencyInstance( loc );

            // Each row becomes an 11-element array: date, start time, end time, text, rate,
            // display name, action, login, incoming address, recipients, cc. `getString` maps
            // placeholder names to these indices.
            while( rs.next() )
            {
                boolean stepTextIsHtml = rs.getInt( "ishtml" ) != 0;
                boolean foundText = false;
                String[] singleData = new String[11];
                singleData[0] = dateFormatter.format( rs.getDate( "StartZeit" ) ); // wann  //$NON-NLS-1$    
                singleData[1] = timeFormatter.format( rs.getTime( "StartZeit" ) ); // von //$NON-NLS-1$    
                singleData[2] = timeFormatter.format( rs.getTime( "EndZeit" ) ); // bis //$NON-NLS-1$
                int aktID = rs.getInt( "AktID" );
                singleData[3] = rs.getString( "was" ); // was
                if( singleData[3] == null )
                {
                    singleData[3] = "";
                }
                else if( stepTextIsHtml && html )
                {
                    singleData[3] = removeHtmlTags( singleData[3] );
                }
                // HTML text counts as present when it has visible text or references an inline
                // ticket attachment image, so an image-only step is not skipped.
                if( stepTextIsHtml )
                {
                    foundText = HtmlConverter.html2text( singleData[3] ).trim().length() > 0
                        || singleData[3].contains( "src=\"Attachments/ticket/" );
                }
                else
                {
                    foundText = singleData[3].trim().length() > 0;
                }
                // Text is converted only when the step format differs from the mail format and the
                // text is longer than five characters; shorter texts are inserted unchanged.
                if( html != stepTextIsHtml && singleData[3].length() > 5 )
                {
                    if( html )
                    {
                        singleData[3] = HtmlConverter.text2html( singleData[3], null );
                    }
                    else
                    {
                        singleData[3] = HtmlConverter.html2text( singleData[3] );
                    }
                }
                singleData[4] = numFormatter.format( rs.getDouble( "Stundensatz" ) ); // stundensatz //$NON-NLS-1$
                singleData[5] = rs.getString( "DisplayName" );
                singleData[6] = rs.getString( "Aktion" ); // Aktion    
                int userId = rs.getInt( "UserID" );
                UserAccount ua = HDUsersAndGroups.getUserAccount( userId );
                if( ua != null )
                {
                    List<LoginSettings> logins = ua.getLoginSettings();
                    for( LoginSettings login : logins )
                    {
                        if( "system".equals( login.getLoginSource() ) )
                        {
                            singleData[7] = login.getLoginID();
                            break;
                        }
                    }
                }
                // Without a system login the login column falls back to the display name.
                if( singleData[7] == null )
                {
                    singleData[7] = singleData[5];
                }
                singleData[8] = rs.getString( "EmailIn" );
                singleData[9] = rs.getString( "EmailAn" );
                singleData[10] = rs.getString( "EmailCC" );

                // The step id is recorded before any `LastOnly` filtering, so a row that is
                // discarded below stays in the set.
                if( subTemplate.containsReaStepTextPlaceholder() )
                {
                    listOfReasWhoseTextIsUsedInMail.add( rs.getInt( "ReaID" ) );
                }

                templData.addElement( singleData );
                // With `LastOnly` the first row with text, or with action -2, is kept and the loop
                // ends. Example: newest-first rows R3 without text and R2 with text leave only R2.
                if( lastOnly )
                {
                    // Schritte ohne Text ueberspringen, ausser beim Aktionstyp -2
                    if( !foundText && aktID != -2 )
                    {
                        templData.clear();
                        continue;
                    }
                    break;
                }
            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                con.close();
            }
            catch( Throwable e )
            {
            }
        }

        // Ersetze alle %%
        String[] singleData;
        StringBuffer buf = new StringBuffer();
        for( int n = 0; n < templData.size(); n++ )
        {
            singleData = templData.elementAt( n );
            buf.append( subTemplate.texte[0] );
            for( int m = 0; m < subTemplate.texte.length - 1; m++ )
            {
                buf.append( getString( singleData, subTemplate.vars[m], html ) );
                buf.append( subTemplate.texte[m + 1] );
            }
        }

        // Alles erledigt
        return buf.toString();
    }

    /**
     * Maps a subtemplate placeholder to a row element. A `mailto:` prefix wraps values longer than
     * nine characters as a link in HTML or in brackets in text. A null value becomes a single
     * space.
     */
    private String getString( String[] data, String name, boolean asHtml )
    {
        boolean addressParam = false;
        if( name.startsWith( "mailto:" ) )
        {
            name = name.substring( "mailto:".length() );
            addressParam = true;
        }
        String str;
        if( name.equals( "aktion" ) )
        {
            str = data[6]; // Aktion
        }
        else if( name.equals( "wann" ) )
        {
            str = data[0]; // wann    
        }
        else if( name.equals( "von" ) )
        {
            str = data[1]; // von    
        }
        else if( name.equals( "bis" ) )
        {
            str = data[2]; // bis    
        }
        else if( name.equals( "was" ) )
        {
            str = data[3]; // was    
        }
        else if( name.equals( "wer" ) )
        {
            str = data[5]; // wer
        }
        else if( name.equals( "stundensatz" ) )
        {
            str = data[4]; // stundensatz
        }
        else if( name.equals( "username" ) )
        {
            str = data[7]; // Login-Name
        }
        else if( name.equals( "absender" ) )
        {
            str = data[8];
        }
        else if( name.equals( "empfaenger" ) )
        {
            str = data[9];
        }
        else if( name.equals( "cc" ) )
        {
            str = data[10];
        }
        else
        {
            // Unknown names insert a fixed marker text instead of failing, so a typo shows up in
            // the sent mail.
            str = "fehlerhafter Platzhalter!!!";
        }
        if( str == null )
        {
            // A single space instead of empty keeps the surrounding template text apart.
            return " "; //$NON-NLS-1$
        }
        else if( addressParam && str.length() > 9 && asHtml )
        {
            str = "<a href=\"mailto:" + str + "\">" + str + "</a>";
        }
        else if( addressParam && str.length() > 9 )
        {
            str = "[mailto:" + str + "]";
        }
        return str;
    }

    /**
     * Joins the template with its placeholder values and returns {subject, body}. HTML templates
     * take the subject from the `<title>` element and keep the whole document as the body. Text
     * templates use the first line as subject and the rest as body. A non-null `derbetreff_manual`
     * replaces the subject.
     */
    private String[] zusammensetzen( Template template )
    {
        StringBuffer buf = new StringBuffer();
        for( int i = 0; i < template.texte.length - 1; i++ )
        {
            buf.append( template.texte[i] ).append( getPlatzhalter( template.vars[i], template.isHtml ) );
        }
        buf.append( template.texte[template.texte.length - 1] );
        String[] result = new String[2];
        // 1.element im Feld = Betreff, 2. element dahinterr = Message Body
        if( template.isHtml )
        {
            for( int i = 0; i < buf.length(); i++ )
            {
                // `c | 32` lowercases ASCII letters, so `<TITLE>` and `<title>` both match; 62 is
                // the code of `>`.
                if( buf.charAt( i ) == '<' && (buf.charAt( i + 1 ) | 32) == 't' && (buf.charAt( i + 2 ) | 32) == 'i'
                    && (buf.charAt( i + 3 ) | 32) == 't' && (buf.charAt( i + 4 ) | 32) == 'l' && (buf.charAt( i + 5 ) | 32) == 'e'
                    && buf.charAt( i + 6 ) == 62 ) // <title>
                {
                    int n = i;
                    for( ; n < buf.length(); n++ )
                    {
                        if( buf.charAt( n ) == '<' && buf.charAt( n + 1 ) == '/' && (buf.charAt( n + 2 ) | 32) == 't' // html lowercase
                            && (buf.charAt( n + 3 ) | 32) == 'i' && (buf.charAt( n + 4 ) | 32) == 't'
                            && (buf.charAt( n + 5 ) | 32) == 'l' && (buf.charAt( n + 6 ) | 32) == 'e' && buf.charAt( n + 7 ) == 62 )
                        {
                            // The subject is the text between the end of the opening tag (`i + 7`)
                            // and the start of the closing tag at `n`.
                            char[] emailBetreff = new char[n - i - 7];
                            buf.getChars( i + 7, n, emailBetreff, 0 );
                            result[0] = new String( emailBetreff );
                            break;
                        }
                    }
                    break;
                }
            }
            result[1] = buf.toString();
        }
        else
        {
            // Example: `Subject\r\nBody` gives subject `Subject` with the carriage return removed,
            // and body `Body`. If the text has no newline, neither element is set here.
            for( int i = 0; i < buf.length(); i++ )
            {
                if( buf.charAt( i ) == '\n' )
                {
                    char[] emalibetreff = new char[i];
                    buf.getChars( 0, i, emalibetreff, 0 );
                    result[0] = new String( emalibetreff );
                    if( result[0].indexOf( '\r' ) > -1 )
                    {
                        result[0] = result[0].replace( '\r', ' ' ).trim();
                    }
                    char[] content = new char[buf.length() - (i + 1)];
                    buf.getChars( i + 1, buf.length(), content, 0 );
                    result[1] = new String( content );
                    break;
                }
            }
        }
        // A manual subject overrides the template subject in both formats.
        String betreff = data.get( KEY_BETREFF_MANUAL );
        if( betreff != null )
        {
            result[0] = betreff;
        }
        return result;
    }

    /**
     * True when both characters equal `tag`. In case-insensitive mode, characters below `[` are
     * shifted by 32 first, so `B` matches `b`. This shift would also move `<` and `>`, so those
     * checks use case-sensitive mode.
     */
    private boolean compareChars( boolean caseInSensitiv, char tag, char start, char end )
    {
        if( tag == start && tag == end )
        {
            return true;
        }
        else if( caseInSensitiv )
        {
            if( start < '[' )
            {
                start += 32;
            }
            if( end < '[' )
            {
                end += 32;
            }
            if( tag == start && tag == end )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips an enclosing `<tag>` … `</tag>` pair, ignoring leading and trailing characters below
     * `!`. Example: ` <body>X</body>` followed by a newline, with tag `body`, gives `X`. When the
     * wrapper does not match, the input is returned unchanged.
     */
    private String removeTag( String in, String tag )
    {
        int startOffset = 0;
        int endOffset = 0;
        int length = in.length();
        int tagLen = tag.length();
        while( startOffset < length && in.charAt( startOffset ) < '!' )
        {
            startOffset++;
        }
        while( endOffset < length && in.charAt( length - 1 - endOffset ) < '!' )
        {
            endOffset++;
        }
        if( length - startOffset - startOffset > tagLen * 2 + 5 //                                                   <             tag                    />
            && compareChars( false, '<', in.charAt( 0 + startOffset ), in.charAt( length - endOffset - tagLen - 3 ) )
            && compareChars( false, '>', in.charAt( tagLen + startOffset + 1 ), in.charAt( length - endOffset - 1 ) ) )
        {
            for( int i = 0; i < tag.length(); i++ )
            {
                //              <          +startOffset                     tag                     /             tage                  >
                if( !compareChars( true, tag.charAt( i ), in.charAt( i + startOffset + 1 ), in.charAt( length - endOffset - tagLen - 1
                    + i ) ) )
                {
                    return in;
                }
            }
            int cutStart = tagLen + startOffset + 2;
            int cutEnd = length - tagLen - endOffset - 3;
            return in.substring( cutStart, cutEnd );
        }
        return in;
    }

    /**
     * Drops everything up to and including `partEndTag` when the text starts with `startTag`,
     * trying lower case first, then upper case. Only the upper-case path also skips the whitespace
     * that follows. Example: `<head>…</head><body>` becomes `<body>`.
     */
    private String removeStartPart( String in, String startTag, String partEndTag )
    {
        int index;
        // erst den Test wegen der Performance extra und schon einsammeln
        if( in.startsWith( startTag ) )
        {
            if( (index = in.indexOf( partEndTag )) > -1 )
            {
                return in.substring( index + partEndTag.length() );
            }
        }
        startTag = startTag.toUpperCase();
        partEndTag = partEndTag.toUpperCase();
        if( in.startsWith( startTag ) )
        {
            int index1 = in.indexOf( partEndTag );
            if( index1 > -1 )
            {
                int cut = index1 + partEndTag.length();
                while( cut < in.length() && in.charAt( cut ) < '!' )
                {
                    cut++;
                }
                return in.substring( cut );
            }
        }
        return in;
    }

    /**
     * Unwraps a full HTML document to its body content so a step's HTML can be embedded inside the
     * mail's own body.
     */
    private String removeHtmlTags( String in )
    {
        // Die Tags sidn bei diesem Converter immer in lowercase
        in = HtmlConverter.html2inlinedHtml( in, false, true, null );
        in = removeTag( in, "html" ); //$NON-NLS-1$
        in = removeStartPart( in, "<head>", "</head>" ); //$NON-NLS-1$ //$NON-NLS-2$
        return removeTag( in, "body" ); //$NON-NLS-1$
    }

    /**
     * Resolves a main-template placeholder. A value found in `data` is converted to fit the mail
     * format. A missing key tries the `mailto:` form, then a configuration entry of the same name,
     * and otherwise yields empty. Subtemplate keys are inserted unchanged because they are already
     * rendered.
     */
    private String getPlatzhalter( String name, boolean html )
    {
        String str = data.get( name );
        if( str == null )
        {
            if( name.startsWith( "mailto:" ) )
            {
                name = name.substring( "mailto:".length() );
                str = data.get( name );
                // Needs nine or more characters here, while `getString` needs more than nine.
                if( str != null && str.length() >= 9 )
                {
                    if( html )
                    {
                        return "<a href=\"mailto:" + str + "\">" + str + "</a>";
                    }
                    else
                    {
                        return "[mailto:" + str + "]";
                    }
                }
                return ""; //$NON-NLS-1$
            }
            // Any other unknown placeholder is read from the current configuration by its name, so
            // templates can show configuration values.
            Configuration configuration = ConfigurationManager.getInstance().getCurrent();
            String value = configuration.get( name );
            return value != null ? value : ""; //$NON-NLS-1$
        }
        else if( name.equals( KEY_AUFTRAG ) )
        {
            // The request text is converted between text and HTML when its stored format differs
            // from the template's. HTML into HTML is normalised with `html2inlinedHtml`.
            boolean htmlAuftrag = "true".equals( data.get( KEY_ISHTML ) );
            if( htmlAuftrag != html )
            {
                if( html )
                {
                    str = HtmlConverter.text2html( str, null );
                }
                else
                {
                    str = HtmlConverter.html2text( str );
                }
            }
            else if( html )
            {
                str = HtmlConverter.html2inlinedHtml( str, false, true, null );
            }
        }
        else if( html && !name.startsWith( KEY_SUBTEMPLATE ) )
        {
            if( SIMPLE_TEXT_FIELDS.contains( name ) )
            {
                str = HtmlConverter.text2html( str, null );
            }
            else
            {
                // Values outside `SIMPLE_TEXT_FIELDS` keep any markup and only get their line
                // breaks turned into `<BR>`.
                int index = str.indexOf( '\n' );
                if( index > -1 )
                {
                    str = str.replace( "\n", "<BR>" );
                }
            }
        }
        return str;
    }

    /**
     * Verarbeitung der Daten und Versand der Mail
     */
    public void run()
    {
        // Declared outside the try block so the catch block can record the failed mail with the
        // sender and the addresses resolved so far.
        InternetAddress[] to = null;
        InternetAddress[] cc = null;
        InternetAddress[] bcc = null;
        InternetAddress from = null;
        try
        {
            // An empty ticket id skips database loading and the dispatch checks; the mail is then
            // built only from the caller's map.
            aufID = data.get( KEY_AUFID );
            if( aufID == null )
            {
                aufID = "";
            }
            int idInt = -1;
            int bunIdInt = -1;
            if( aufID.length() > 0 )
            {
                // The subject form of the ticket id is stored before loading, so templates can use
                // it.
                data.put( KEY_AUFIDXXX, Tickets.getTicketIDForEmailSubject( Integer.parseInt( aufID ) ) );
                // A `ready` entry tells this method that the caller filled `data` itself, so
                // `loadData` is skipped; a dropped mail returns here.
                if( data.get( "ready" ) == null && !loadData() )
                {
                    return;
                }
                idInt = Integer.parseInt( aufID );
                // Without a bundle id, the ticket id itself is passed to the blacklist checks.
                bunIdInt = bunID != null && bunID.length() > 0 ? Integer.parseInt( bunID ) : idInt;
                // The dispatched flag exists only after `loadData`; a caller-filled map without it
                // skips both checks.
                String dispatched = data.get( KEY_ISDISPATCHED );
                if( dispatched != null )
                {
                    boolean sendToDispatcher = MAILEINGANG_DISP == myTyp;
                    boolean sendToResource = MAILEINGANG_RES == myTyp;
                    boolean isDispatched = Boolean.valueOf( dispatched );
                    if( sendToDispatcher && isDispatched )
                    {
                        return;
                    }
                    if( sendToResource && !isDispatched )
                    {
                        return;
                    }
                }
            }
            // Runs after `loadData`, so the ticket category is known when the sender is matched to
            // mail accounts.
            setSender();

            // Runs before the template name, recipients and sender are read, so any changes it
            // makes to `data` are taken into account.
            Trigger tr = TriggerHandler.getTrigger( 2 );
            if( tr != null )
            {
                tr.checkData( data, false );
            }
            String templateName = data.get( KEY_TEMPLATE_NAME );
            String empf = data.get( KEY_EMAIL_EMPF );
            String abs = data.get( KEY_EMAIL_SEND );
            // A missing template name, recipient or sender ends `run` silently, with no error and
            // no step record.
            if( templateName == null || templateName.length() <= 0 || empf == null || empf.length() <= 0 || abs == null
                || abs.length() <= 0 )
            {
                return;
            }
            Template thisTemplate = getTemplate( templateName );
            if( thisTemplate == null )
            {
                return;
            }

            // Absender setzen
            from = getfrom( abs, data.get( KEY_EMAIL_SEND_DISP_NAME ) );
            // An unparsable sender address ends `run` before anything is sent or recorded.
            if( from == null )
            {
                return;
            }

            // Empfaenger Adressen
            to = getrecipients( empf, data.get( KEY_PRODUCER ), bunIdInt, data.get( KEY_TYP_DESCRIPTION ) );
            // `getrecipients` returns null when every `To` address was rejected, so the mail is
            // not sent.
            if( to == null )
            {
                return;
            }

            // `Cc` and `Bcc` may be null; the mail object passes them on unchanged.
            cc = getrecipients( data.get( KEY_EMAIL_EMPF_CC ), data.get( KEY_PRODUCER ), bunIdInt, data.get( KEY_TYP_DESCRIPTION ) );
            bcc = getrecipients( data.get( KEY_EMAIL_EMPF_BCC ), data.get( KEY_PRODUCER ), bunIdInt, data.get( KEY_TYP_DESCRIPTION ) );

            final ArrayList<MailAttachment> toAttach = new ArrayList<MailAttachment>();
            // The logo is attached only for HTML templates that contain the placeholder.
            // `addLogoFile` replaces the stored path with an `img` tag before `zusammensetzen`
            // reads it.
            if( thisTemplate.isHtml && thisTemplate.logo && data.get( KEY_LOGO_FILE_KEY ) != null )
            {
                addLogoFile( data, toAttach );
            }

            // Step ids whose text appears in the mail; extensions receive the set through
            // `mailMetaData`.
            Set<Integer> listOfReasWhoseTextIsUsedInMail = new HashSet<Integer>();
            if( thisTemplate.containsAnfrageTextPlaceholder() )
            {
                // Both the request step id and -1 are added when the request text appears in the
                // mail.
                listOfReasWhoseTextIsUsedInMail.add( anfReaId );
                listOfReasWhoseTextIsUsedInMail.add( -1 );
            }
            // An explicit subtemplate file in the map wins. Otherwise the last-step placeholder
            // loads the last-step file and forces `LastOnly`, and any other case loads the full
            // list. The `.txt` subtemplates are rendered in the main template's format.
            if( thisTemplate.containsSubtemplates() )
            {
                // Schritte/Repetitionen
                String paramName = KEY_SUBTEMPLATE;
                String subTempName;
                if( data.get( KEY_SUBTEMPLATEFILE ) != null )
                {
                    subTempName = data.get( KEY_SUBTEMPLATEFILE ).toString();
                }
                else if( thisTemplate.subtemplateLast )
                {
                    subTempName = thisTemplate.isHtml ? "subtemplatelaststep_html.txt" : "subtemplatelaststep_text.txt";
                    paramName = KEY_SUBTEMPLATELASTSTEP;
                    // Lies nur den letzten Eintrag
                    data.put( KEY_SUBTEMPLATESORTORDER, "LastOnly" );
                }
                else
                {
                    subTempName = thisTemplate.isHtml ? "subtemplate_html.txt" : "subtemplate_text.txt";
                }

                // The rendered rows are stored under the placeholder key before `zusammensetzen`
                // runs, so it finds them in `data`.
                data.put( paramName, loadSubtemplateData( 
                                        thisTemplate.isHtml, 
                                        getTemplate( subTempName ), 
                                        listOfReasWhoseTextIsUsedInMail ) ); 
            }

            // Element 0 is the subject and element 1 the body.
            String[] result = zusammensetzen( thisTemplate );

            // Metadata is filled after the address checks have had a chance to set the blacklist
            // size flag, and before the extensions run.
            mailMetaData.setTicketId( idInt );
            mailMetaData.setSendAttachments( "true".equals( data.get( KEY_SENDATTACHMENTS ) ) );
            mailMetaData.setSendMailAsHtml( "html".equals( MAIL_FORMAT.get() ) );
            mailMetaData.setListOfReaIDsWhoseTextIsUsedInMail( listOfReasWhoseTextIsUsedInMail );
            // Erweiterungspunkt 
            for( SendAutoMailExtension extension : ServerPluginManager.getInstance().get( SendAutoMailExtension.class ) )
            {
                // Extensions are chained: each receives the body returned by the previous one and
                // may add attachments to `toAttach`.
                result[1] = extension.extendEmail( result[1], toAttach, mailMetaData );
            }

            // Sende die Email
            final boolean html = thisTemplate.isHtml;
            // Copied into final locals because the anonymous mail class below captures them.
            final MailDataSource[] allAttachments = toAttach.toArray( new MailDataSource[0] );
            final InternetAddress[] toAddresses = to;
            final InternetAddress[] ccAddresses = cc;
            final InternetAddress[] bccAddresses = bcc;
            final InternetAddress fromAddress = from;
            // Anonymous mail class that serves the prepared subject, body, addresses, attachments
            // and headers to `BaseEmail`.
            BaseEmail email = new HelpDeskBaseEmail()
            {

                @Override
                protected String getSubject() throws MessagingException
                {
                    if( html )
                    {
                        // HTML subjects come from the title element and may contain entities or
                        // tags, so they are converted to plain text.
                        return HtmlConverter.html2text( result[0] );
                    }
                    return result[0];
                }

                @Override
                protected InternetAddress[] getTo() throws MessagingException
                {
                    return toAddresses;
                }

                @Override
                @Nullable
                protected InternetAddress[] getCc() throws MessagingException
                {
                    return ccAddresses;
                }

                @Override
                @Nullable
                protected InternetAddress[] getBcc() throws MessagingException
                {
                    return bccAddresses;
                }

                @Override
                protected String getMessage() throws MessagingException
                {
                    return result[1];
                }

                @Override
                @Nonnull
                protected Logger getLogger()
                {
                    return HDLogger.LOG;
                }

                @Override
                protected String getMessageMime() throws MessagingException
                {
                    // The MIME kind follows the template's format, not the configured mail format.
                    return html ? "HTML" : "plain";
                }

                @Override
                @Nullable
                protected MailDataSource[] getFiles() throws MessagingException
                {
                    return allAttachments;
                }

                // Sends with the sender resolved in `run` rather than a default from `BaseEmail`.
                @Override
                public void send() throws MessagingException
                {
                    // send the email from the preconfigured sender
                    super.send( fromAddress );
                }

                @Override
                protected Properties getHeaders()
                {
                    // The foreign key header comes from the configured custom field, resolved
                    // through the alias mapping, or from the map's `foreignkey` entry when no
                    // field is configured. `Message-ID` is taken from the map as well.
                    String foreignKeyColumn = FOREIGN_KEY_COLUMN.get();
                    String forkKey = foreignKeyColumn != null && foreignKeyColumn.length() > 0 ? AutoMail.this.data.get( AliasMapper
                        .getReverseMappingForCustomFields( foreignKeyColumn ) ) : AutoMail.this.data.get( "foreignkey" );
                    String ticketIDForEmailSubject = aufID != null && aufID.length() > 0 ? Tickets.getTicketIDForEmailSubject( Integer
                        .parseInt( aufID ) ) : "";
                    return Mail.getHeaders( ticketIDForEmailSubject, forkKey, AutoMail.this.data.get( "Message-ID" ) );
                }
            };
            // The step is written only after `send` returns without an exception.
            email.send();

            // Db Realisierungseintrag
            if( aufID != null && aufID.length() > 0 )
            {
                // Records the sent mail on the ticket with the sender, the joined address lists
                // and the template name.
                Mail.addRealisierung(
                    Integer.parseInt( aufID ),
                    null,
                    -14,
                    from.getAddress(),
                    Mail.getAddressString( to ),
                    Mail.getAddressString( cc ),
                    Mail.getAddressString( bcc ),
                    "Template: " + templateName );
            }
        }
        catch( Exception trErr )
        {
            // Every failure is logged; a step record is attempted only when a ticket id and a
            // sender exist.
            HDLogger.error( new HelpDeskServerException( "Automail failed!",
                trErr,
                HelpDeskErrorCodes.MAIL_CREATION_ERROR ) );
            try
            {
                if( aufID != null && aufID.length() > 0 )
                {
                    if( from != null )
                    { // wenn es am Absender-Problem lag, zumindest nichts ins DB schreiben
                        // Real-Eintrag
                        String errorMsg = "Error: " + trErr.getMessage();
                        // Error texts are capped at 255 characters. Example: a 300-character
                        // message keeps its first 252 characters plus `...`.
                        if( errorMsg.length() > 255 )
                        {
                            HDLogger.error( "shortening email description from -> " + errorMsg );
                            errorMsg = errorMsg.substring( 0, 255 - 3 ) + "...";
                        }
                        Mail.addRealisierung(
                            Integer.parseInt( aufID ),
                            null,
                            -14,
                            from.getAddress(),
                            Mail.getAddressString( to ),
                            Mail.getAddressString( cc ),
                            Mail.getAddressString( bcc ),
                            errorMsg );
                    }
                }
            }
            catch( Exception other )
            {
                HDLogger.error( new HelpDeskServerException( "Could not write mail failure to database!",
                    other,
                    HelpDeskErrorCodes.SQL_EXECUTION_ERROR ) );
            }
        }
    }

    /**
     * An `http:` or `https:` value becomes an `img` tag pointing at the URL. An existing absolute
     * file, or a relative path found in persistence, is attached inline and referenced by `cid:`.
     * In every other case the key keeps its original text.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "This add the logo to the internal data" )
    private void addLogoFile( Map<String, String> data, ArrayList<MailAttachment> toAttach )
    {
        String logoPath = data.get( KEY_LOGO_FILE_KEY );

        if( logoPath != null && logoPath.trim().isEmpty() == false )
        {
            // Handelt es sich um einen URL?
            if( logoPath.trim().startsWith( "http:" ) || logoPath.trim().startsWith( "https:" ) )
            {
                try
                {
                    URL url = new URL( logoPath );
                    data.put(  KEY_LOGO_FILE_KEY, "<img src=\"" + url.toExternalForm() + "\">" );
                }
                catch( MalformedURLException ex )
                {
                    // Kein URL.
                }
            }
            else
            {
                Path filePath;
                try
                {
                    filePath = Paths.get( logoPath );
                }
                catch( InvalidPathException ex )
                {
                    // Kein Pfad.
                    return;
                }
                // Es ist ein absoluter Pfad?
                if( filePath.isAbsolute() )
                {
                    File file = filePath.toFile();
                    if( file.exists() && file.isDirectory() == false )
                    {
                        // The string returned by `addToList` is used as the content id in the
                        // `cid:` reference.
                        String result = MailUtilities.addToList( file.getAbsolutePath(), file.getName(), true, toAttach );
                        data.put(  KEY_LOGO_FILE_KEY, "<img src=\"cid:" + result + "\">" );
                    }
                }
                else
                {
                    PersistenceEntry file = getLogoFileFromPersistence( logoPath );
                    if( file != null )
                    {
                        String result = MailUtilities.addToList( file, file.getName(), true, toAttach );
                        data.put(  KEY_LOGO_FILE_KEY, "<img src=\"cid:" + result + "\">" );
                    }
                }
            }
        }
    }

    /**
     * The client image directory is searched first, then the persistence root; null means neither
     * has the file.
     */
    private PersistenceEntry getLogoFileFromPersistence( @Nonnull String filePath )
    {
        PersistenceEntry file = AppDataLocation.getClientImageDirectory().resolve( filePath );
        if( file.exists() )
        {
            return file;
        }
        file = Persistence.getInstance().resolve( filePath );
        if( file.exists() )
        {
            return file;
        }
        return null;
    }

    /**
     * Returns the parsed address, or null when it cannot be parsed or must not receive the mail.
     * Blacklisted addresses are dropped unless the entry only concerns size, in which case the
     * mail is flagged but sent. Addresses whose local part and domain both appear in the filter,
     * and the originator, are also dropped.
     */
    private InternetAddress isAddressValid( String addr, String producer, HashSet<String> filter, int ticketId, String mailType )
    {
        InternetAddress address = Mail.getEmailAddress( addr );
        if( address != null )
        {
            BlackListHandler.BlackListEntry entry = BlackListHandler.checkForBlackListEntry( addr, ticketId );
            if( entry != null )
            {
                if( !entry.isSizeProblem() )
                {
                    if( entry.isSuppressAutomailing() )
                    {
                        HDLogger.info( "Black list: #" + ticketId + " " + entry.getBlackListInformation() + " " + mailType );
                        return null;
                    }
                    else
                    {
                        HDLogger.info( "Black list: " + addr + " " + entry.getBlackListInformation() + " " + mailType );
                        return null;
                    }
                }
                // bei Groessenproblemen wird trotzdem gesendet, aber markiert
                else
                {
                    mailMetaData.setBlackListedBecauseofSize( true );
                }
            }
            // Keine Rueckmails vom Mailserver nicht an internen Account.
            int addpos = addr.indexOf( '@' );
            String vorn = addr.substring( 0, addpos ).toLowerCase();
            String hinten = addr.substring( addpos + 1 ).toLowerCase();
            // An address is treated as internal only when both its local part and its domain
            // appear in the filter set.
            if( filter.contains( vorn ) && filter.contains( hinten ) )
            {
                HDLogger.info( "No automail to internal account: " + addr );
                return null;
            }
            // Keine Email an den Anleger.
            if( producer != null && producer.equalsIgnoreCase( addr ) )
            {
                HDLogger.info( "No Auto-Mail (" + mailType + ") to originator: " + producer );
                return null;
            }
        }
        return address;
    }

    /**
     * Values shorter than seven characters yield null. Commas become semicolons and each part is
     * validated separately. Example: `a;b,c` is checked as three tokens. The result is null when
     * no address survives.
     */
    private InternetAddress[] getrecipients( String addresses, String producer, int ticketId, String mailType )
    {
        if( addresses == null || addresses.length() < 7 )
        {
            return null;
        }
        HashSet<String> hm = Mail.generateMailFilter();
        InternetAddress[] allMails = null;
        // Kommas als Trenner werden durch ; ersetzt
        if( addresses.indexOf( ',' ) > -1 )
        {
            addresses = addresses.replace( ',', ';' );
        }
        // es wurde das ; als Email trenner verwendet und mindestens 2 addressen?
        if( addresses.indexOf( ';' ) > -1 )
        {
            Vector<InternetAddress> vec = null;
            // jede Email valiedieren und dann der Vector erhaent jedes einzelen Emails
            StringTokenizer eimailTokens = new StringTokenizer( addresses, ";" );
            while( eimailTokens.hasMoreTokens() )
            {
                String test = eimailTokens.nextToken().trim();
                InternetAddress address = isAddressValid( test, producer, hm, ticketId, mailType );
                if( address != null )
                {
                    if( vec == null )
                    {
                        vec = new Vector<InternetAddress>();
                    }
                    vec.addElement( address );
                }
            }
            // kopiere alle Daten aus den Vector in eine normale Inetadress[]
            if( vec != null )
            {
                allMails = new InternetAddress[vec.size()];
                for( int i = 0; i < vec.size(); i++ )
                {
                    allMails[i] = vec.elementAt( i );
                }
            }
        }
        else
        {
            InternetAddress address = isAddressValid( addresses, producer, hm, ticketId, mailType );
            if( address == null )
            {
                return null;
            }
            allMails = new InternetAddress[1];
            allMails[0] = address;
        }
        return allMails;
    }

    /**
     * The display name is applied in UTF-8. A blank name keeps the bare address, and an unparsable
     * address returns null.
     */
    private InternetAddress getfrom( String em, String dispName )
    {
        InternetAddress address = Mail.getEmailAddress( em );
        if( address != null )
        {
            if( dispName == null || dispName.trim().length() <= 0 )
            {
                return address;
            }
            try
            {
                address.setPersonal( dispName, "UTF-8" );
            }
            catch( UnsupportedEncodingException ex )
            {
                HDLogger.error( ex );
            }
        }
        return address;
    }

    /**
     * Returns the names of the available templates without file extension.
     */
    static public String[] availableTemplateNames()
    {
        // Lists template files by name without the last extension. `distinct` merges pairs such as
        // `x.html` and `x.txt` into `x`, and names without a dot are kept whole.
        return AppDataLocation
            .getAutoMailTemplateDirectory()
            .getChildren()
            .stream()
            .map( f ->
            {
                int lastIndex = f.getName().lastIndexOf( '.' );
                if( lastIndex == -1 )
                {
                    lastIndex = f.getName().length();
                }
                return f.getName().substring( 0, lastIndex );
            } )
            .distinct()
            .collect( Collectors.toList() )
            .toArray( new String[0] );
    }

    /**
     * reads and parses the template with the given name
     */
    private Template getTemplate( String templateName )
    {
        // einlesen ...
        byte[] inputtext = new byte[1];
        // Reads the whole template, splits it at `<%` and `%>`, stores the literal pieces and the
        // lowercased placeholder names, and sets the HTML, logo and subtemplate flags. It returns
        // null when the stream is missing or reading fails.
        int length = 0;
        int anfang = 0;
        Vector<byte[]> emailText = new Vector<byte[]>();
        Vector<String> platzhalter = new Vector<String>();
        HDLogger.debug( "Lade Templates//" + templateName );
        try (InputStream in = getTemplateInputStream( templateName );)
        {
            if( in == null )
            {
                PersistenceEntry template = AppDataLocation.getAutoMailTemplate( templateName );
                HDLogger.error( new FileNotFoundException( template.getPath() ) );
                return null;
            }
            // The buffer is sized from `available()`, and the whole template is read with a single
            // `read` call.
            inputtext = new byte[in.available()];
            length = in.read( inputtext );
        }
        catch( IOException e )
        {
            HDLogger.error( e );
            return null;
        }

        Template theTemplate = new Template();
        // HTML mode depends only on the extension: every name not ending in `.txt` is treated as
        // HTML.
        theTemplate.isHtml = !templateName.toLowerCase().endsWith( ".txt" ); //$NON-NLS-1$

        // UTF-8 BOM ueberspringen
        int start = 0;
        // A leading UTF-8 byte order mark is skipped by starting both the scan and the first text
        // piece after it.
        if( length > 3 && inputtext[0] == -17 && inputtext[1] == -69 && inputtext[2] == -65 )
        {
            // BOM nicht in den Text uebernehmen
            start = 3;
            anfang = 3;
        }

        // Suche das Template nach %-Variablen ab.
        for( int i = start; i < length; i++ )
        {
            // `<%` ends the current literal piece; the placeholder name then runs up to the next
            // `%>`.
            if( inputtext[i] == '<' && (i + 1 < length && inputtext[i + 1] == '%') )
            {
                // Variable gefunden: Stueck speichern.
                byte[] stueck = new byte[i - anfang];
                System.arraycopy( inputtext, anfang, stueck, 0, i - anfang );
                emailText.addElement( stueck );
                anfang = i + 2;

                // Suche das % Ende der Variable ab.
                for( int n = i + 1; n < length; n++ )
                {
                    if( inputtext[n] == '%' && inputtext[n + 1] == '>' )
                    {
                        String pStueck;
                        try
                        {
                            // Names are decoded as UTF-8 and lowercased, so `<%Auftrag%>` and
                            // `<%auftrag%>` both read the `auftrag` key.
                            pStueck = new String( inputtext, anfang, n - anfang, "UTF-8" ).toLowerCase(); //$NON-NLS-1$
                        }
                        catch( Exception ex )
                        {
                            HDLogger.error( ex );
                            pStueck = "Encoding Exception"; //$NON-NLS-1$
                        }
                        anfang = n + 2;
                        platzhalter.addElement( pStueck );
                        i = n + 2;
                        break;
                    }
                }
            }
        }

        // Merke den ueberschuessigen Rest.
        byte[] stueck = new byte[length - anfang];
        // The text after the last placeholder becomes the final piece.
        System.arraycopy( inputtext, anfang, stueck, 0, length - anfang );
        emailText.addElement( stueck );

        // The flags are taken from exact placeholder names, so `run` knows whether to render
        // subtemplates or attach a logo.
        theTemplate.subtemplate = platzhalter.indexOf( KEY_SUBTEMPLATE ) > -1;
        theTemplate.subtemplateLast = platzhalter.indexOf( KEY_SUBTEMPLATELASTSTEP ) > -1;
        theTemplate.logo = platzhalter.indexOf( KEY_LOGO_FILE_KEY ) > -1;

        theTemplate.texte = new String[emailText.size()];

        // Wandle die Texte in Strings um.
        try
        {
            for( int i = 0; i < emailText.size(); i++ )
            {
                // A decoding failure is logged, and the pieces not yet filled stay null.
                theTemplate.texte[i] = new String( emailText.elementAt( i ), "UTF-8" );
            }
        }
        catch( Throwable er )
        {
            HDLogger.error( er );
        }

        // Speichere die Variablen.
        theTemplate.vars = new String[platzhalter.size()];
        for( int i = 0; i < platzhalter.size(); i++ )
        {
            theTemplate.vars[i] = platzhalter.elementAt( i ).toString();
        }

        // Alles erledigt.
        return theTemplate;
    }

    /**
     * A subclass can override this to supply template content from elsewhere; `getTemplate` treats
     * a null stream as a missing template.
     */
    protected InputStream getTemplateInputStream( String templateName )
    {
        PersistenceEntry template = AppDataLocation.getAutoMailTemplate( templateName );
        HDLogger.debug( "File: " + template );
        return template.getInputStream();
    }
}
