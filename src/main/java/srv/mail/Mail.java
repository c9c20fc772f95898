/*
 * Sends help-desk e-mails on a shared background pool. Static entry points either queue a Mail
 * built from an explicit subject, text, recipients and attachments, or turn a ticket event type
 * into one or more AutoMail jobs, depending on per-event configuration switches. On the pool,
 * run() first resolves the sender, SMTP settings, recipients, foreign-key subject prefix and
 * attachment data sources into instance fields, then calls the inherited send; the overridden
 * getters return exactly those prepared values. The pool and the message resource bundle are
 * static and are created lazily by init on the first send, and any failure in run is logged and
 * recorded on the ticket through addRealisierung.
 */
package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.OutgoingMailHeaderMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mail.MailAttachment;
import com.inet.helpdesk.core.mail.MailUtilities;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.EmailAddressUtils;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailDataSource;
import com.inet.mail.api.MailEncryption;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import srv.ServerUtilities;
import srv.pool.ThreadPool;

/**
 * Diese Klasse ist f&uuml;r das Mailen zustaendig
 */
public class Mail extends HelpDeskBaseEmail implements Runnable
{
    /**
     * Event types accepted by send(int, int, String), which maps each handled type to one or more
     * numeric AutoMail codes, each gated by its own configuration switch.
     */
    public static final int AUTO_ESCALATION = 1;

    public static final int AUTORISIEREN = 2;

    public static final int AUTORISIEREN_USER_DEFAULT_CHANGE = 14;

    @Deprecated
    public static final int AUTORISIEREN2 = 15;

    public static final int MANU_ESCALATION = 3;

    public static final int BEENDEN = 4;

    public static final int BEENDEN_USER_DEFAULT_CHANGE = 16;

    public static final int WIEDERVORLAGE = 5;

    public static final int ANFRAGE = 6;

    public static final int ERROR = 7;

    public static final int AUTO_MAHNUNG = 8;

    public static final int AUTORISIEREN_RES = 9;

    public static final int SIGNIFICANT_CHANGE_RES = 10;

    public static final int ANFRAGEUSER = 20;

    public static final int ESCA_WARN_YELLOW = 21;

    public static final int ESCA_WARN_RED = 22;

    public static final int DEAD_WARN_YELLOW = 23;

    public static final int DEAD_WARN_RED = 24;

    public static final String CHAR_SET = "UTF-8";

    public static final String CHAR_SET_HTML = "text/html; charset=" + CHAR_SET;

    public static final String XMAILER = "X-Mailer";

    public static final String HD_XMAILER_STRING = "i-net HelpDesk";

    /**
     * Notwendiger Identfier fuer Mails an Ticket-Quelle, um Thread zuordnen zu
     * koennen. Standard wird Ans Subject gehaengt, dadurch auch gefilterbar.
     * Optional als Kopfzeile (nicht gefiltert).
     */
    public static final String HD_TICKET_IDENT_STRING = "X-SendIdent";

    /**
     * Empfohlene auch eindeutige Fremddaten Referenzierung. Wird nur als
     * Kopfzeile geschrieben.
     */
    public static final String HD_TICKET_REF_STRING = "X-SendReference";

    /**
     * Value f&uuml;r Fremdkey Infos als Mail Header
     */
    public static final String FORIGN_KEY = "foreign key";

    /**
     * Value f&uuml;r lokalen Key Infos als Mail Header
     */
    public static final String LOCAL_KEY = "local key";

    /**
     * Ticket identifier for the subject, computed once in the constructor; it is used both to tag
     * the subject and as the X-SendIdent header value.
     */
    private String theIdentID;

    /**
     * Filled in run() from the custom ticket field configured as the foreign-key column; it stays
     * null when no such field is mapped.
     */
    private String foreignKey = null;

    /**
     * Shared by every queued Mail and AutoMail; it stays null until init runs, which either send
     * overload triggers on first use.
     */
    private static ThreadPool threadpool;

    private static ListResourceBundle emailsLangRess;

    private int msgTyp;

    private int buendelid;

    private int rea;

    private String derBetreff;

    private String theText;

    /**
     * Selects the MIME kind in getMessageMime and enables the inline-image check for attachments
     * in run().
     */
    private boolean html;



    private String empfaenger;

    private String cc;

    private String bc;

    /**
     * Filled by run(); each of the three arrays stays null when its source string is empty or
     * yields no valid address, and the getters return it as is.
     */
    InternetAddress[] to = null;

    InternetAddress[] ccs = null;

    InternetAddress[] bccs = null;

    private String absender;

    private String absenderAlias;

    /**
     * Each element is a path string whose first character is dropped before it is resolved against
     * the attachment directory; it pairs by index with fileNames.
     */
    private Vector<Object> attachments; // Anhang

    /**
     * Display names for the attachments; the attachment loop in run() iterates over this vector's
     * size, so attachments must hold at least as many entries.
     */
    private Vector<Object> fileNames; // Anhang

    private static final ConfigValue<Boolean> TICKET_ID_FIRST = new ConfigValue<>( HDConfigKeys.TICKET_ID_FIRST );
    private static final ConfigValue<Integer> MAIL_PORT = new ConfigValue<>( HDConfigKeys.MAIL_PORT );
    private static final ConfigValue<String> MAIL_FROM =  new ConfigValue<>( ConfigKey.MAIL_SENDER );
    private static final ConfigValue<String> FOREIGN_KEY_COLUMN =  new ConfigValue<>( HDConfigKeys.FOREIGN_KEY_COLUMN );
    private static final ConfigValue<Boolean> MAIL_MAILEINGANG_RES = new ConfigValue<>( HDConfigKeys.MAIL_MAILEINGANG_RES );
    private static final ConfigValue<Boolean> MAIL_MAILEINGANG_DISP = new ConfigValue<>( HDConfigKeys.MAIL_MAILEINGANG_DISP );
    private static final ConfigValue<Boolean> MAIL_MANU_ESCA_DISP = new ConfigValue<>( HDConfigKeys.MAIL_MANU_ESCA_DISP );
    private static final ConfigValue<Boolean> MAIL_MANU_ESCA_NEWRES = new ConfigValue<>( HDConfigKeys.MAIL_MANU_ESCA_NEWRES );
    private static final ConfigValue<Boolean> MAIL_ANFRAGE_DISP = new ConfigValue<>( HDConfigKeys.MAIL_ANFRAGE_DISP );
    private static final ConfigValue<Boolean> MAIL_DEADLINE_DISP = new ConfigValue<>( HDConfigKeys.MAIL_DEADLINE_DISP );
    private static final ConfigValue<Boolean> MAIL_DEADLINE_RES = new ConfigValue<>( HDConfigKeys.MAIL_DEADLINE_RES );
    private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_RES = new ConfigValue<>( HDConfigKeys.MAIL_AUTORISIERUNG_RES );
    private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>( HDConfigKeys.MAIL_AUTORISIERUNG_USER );
    private static final ConfigValue<Boolean> MAIL_WIEDERVORLAGE_RES = new ConfigValue<>( HDConfigKeys.MAIL_WIEDERVORLAGE_RES );
    private static final ConfigValue<Boolean> MAIL_AUTO_ESCA_DISP = new ConfigValue<>( HDConfigKeys.MAIL_AUTO_ESCA_DISP );
    private static final ConfigValue<Boolean> MAIL_AUTO_ESCA_NEWRES = new ConfigValue<>( HDConfigKeys.MAIL_AUTO_ESCA_NEWRES );
    private static final ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>( HDConfigKeys.MAIL_BEENDEN_USER );
    private static final ConfigValue<Boolean> MAIL_ESCA_WARN_YELLOW = new ConfigValue<>( HDConfigKeys.AUTOMAIL_WHEN_YELLOW_ESCALATION_THRESHOLD_PASSED );
    private static final ConfigValue<Boolean> MAIL_ESCA_WARN_RED = new ConfigValue<>( HDConfigKeys.AUTOMAIL_WHEN_RED_ESCALATION_THRESHOLD_PASSED );
    private static final ConfigValue<Boolean> MAIL_DEAD_WARN_YELLOW = new ConfigValue<>( HDConfigKeys.AUTOMAIL_WHEN_YELLOW_DEADLINE_THRESHOLD_PASSED );
    private static final ConfigValue<Boolean> MAIL_DEAD_WARN_RED = new ConfigValue<>( HDConfigKeys.AUTOMAIL_WHEN_RED_DEADLINE_THRESHOLD_PASSED );
    private static final ConfigValue<String> MAIL_HOST = new ConfigValue<>( HDConfigKeys.MAIL_HOST );
    private static final ConfigValue<String> MAIL_ENCRYPTION = new ConfigValue<>( HDConfigKeys.MAIL_ENCRYPTION );
    private static final ConfigValue<Integer> MAIL_AUTHENTICATION = new ConfigValue<>( HDConfigKeys.MAIL_AUTHENTICATION );
    private static final ConfigValue<String> MAIL_USER = new ConfigValue<>( HDConfigKeys.MAIL_USER );
    private static final ConfigValue<String> MAIL_PASSWORD = new ConfigValue<>( HDConfigKeys.MAIL_PASSWORD );
    private static final ConfigValue<OutgoingMailHeaderMap> MAIL_HEADERS = new ConfigValue<>( HDConfigKeys.OUTGOING_MAIL_HEADERS );
    /**
     * Built in run() before the inherited send is called, and read back through getFiles and
     * getSubject.
     */
    private MailDataSource[] attachmentDatasources;
    private String subjectToSend;


    public Mail()
    {
    }

    /**
     * Constructor fuer Mails
     *
     * @param empfaenger  Empfaenger der Mail
     * @param cc          CC-Empfaenger der Mail
     * @param bc          BC-Empfaenger der Mail
     * @param derBetreff  Der Betreff der Mail
     * @param theText     Der Text der Mail
     * @param absender    Der Absender der Mail
     * @param attachments Anh&auml;nge der Mail
     * @param fileNames   Dateinamen der Anhaenge
     */
    protected Mail( int buendelid, int rea, String theText, boolean html, String derBetreff, String empfaenger, String cc,
                    String bc, String absender, String absenderAlias, Vector<Object> attachments, Vector<Object> fileNames )
    {
        this.buendelid = buendelid;
        this.rea = rea;
		this.theText = theText;
		this.html = html;
        // Adds the ticket ID to the subject unless the subject is null or already contains it, so
        // replies in an existing thread do not collect the ID twice. For example, with
        // TICKET_ID_FIRST the subject "Printer broken" becomes theIdentID + " Printer broken";
        // otherwise the ID goes at the end.
        theIdentID = Tickets.getTicketIDForEmailSubject( buendelid );
        // check if multiple Mail come in, which lead to "old" Identity
        if( derBetreff != null && derBetreff.indexOf( theIdentID ) == -1 )
        {
            if( TICKET_ID_FIRST.get() )
            {
                this.derBetreff = theIdentID + " " + derBetreff;
            }
            else
            {
                this.derBetreff = derBetreff + " " + theIdentID;
            }
        }
        else
        {
            this.derBetreff = derBetreff;
        }
        this.empfaenger = empfaenger;
        this.cc = cc;
        this.bc = bc;
        this.absender = absender;

		// Takes the alias from reader account related to the mail
        String account = TicketManager.getReaderForSystem().getTicket( buendelid ).getEmailEingang();
        // The sender alias defaults to the From name of the reader account the ticket arrived
        // through, but only when the caller passed no alias and the ticket records an incoming
        // account.
        if( account != null && StringFunctions.isEmpty( absenderAlias ) )
        {
            // Account keys stored on the ticket may carry an "er_" prefix that the MAIL_ACCOUNTS
            // lookup does not use, so the first three characters are stripped.
            if( account.startsWith( "er_" ) )
            {
                account = account.substring( 3 );
            }
            EmailAccount emailAccount = EmailReader_Main.MAIL_ACCOUNTS.get().get( account );
            if( emailAccount != null )
            {
                absenderAlias = emailAccount.getFromName();
            }
        }
        this.absenderAlias = absenderAlias;
		this.attachments = attachments;
		this.fileNames = fileNames;
	}

	/**
	 * Initialiert den Threadpool fuer das Senden der Mails
	 */
	public static void init()
	{
		// Loads the e-mail message bundle for the server locale; run() needs it for its failure
		// message, so init must come before any Mail runs.
		emailsLangRess = (ListResourceBundle)ListResourceBundle.getBundle( "lang.EMailMsg", ServerUtilities.serverLocale );
		threadpool = new ThreadPool( "EMail", 5 );
	}

	/**
	 * Sendet die Mail im Hintergrund. Es wird ein Thread zum senden gestartet.
	 *
	 * @param empfaenger  Empfaenger der Mail
	 * @param cc          CC-Empfaenger der Mail
	 * @param bc          BC-Empfaenger der Mail
	 * @param derBetreff  Der Betreff der Mail
	 * @param theText     Der Text der Mail
	 * @param absender    Der Absender der Mail
	 * @param attachments Anh&auml;nge der Mail
	 * @param fileNames   Dateinamen der Anhaenge
	 */
    public static void send( int idx, int rea, String theText, boolean html, String derBetreff, String empfaenger,
                             String cc, String bc, String absender, @Nullable String absenderAlias, Vector<Object> attachments,
                             Vector<Object> fileNames )
	{
        // Lazy start: the first send creates the pool and bundle, and later calls reuse them.
        if( threadpool == null )
        {
            init();
        }
        // The constructor runs on the caller's thread, so its ticket lookup and subject tagging
        // finish before the job is queued; the actual sending happens later in run().
        threadpool.start( new Mail( idx, rea, theText, html, derBetreff, empfaenger, cc, bc, absender, absenderAlias, attachments,
                                    fileNames ) );
	}

	/**
	 * Sendet die Mail im Hintergrund. Es wird ein Thread zum senden gestartet.
	 *
	 * @param table     Hashtable mid dem Auftrag und den Daten
	 * @param typ       Typ der automatischen Mail
	 */
	public static void send( Map<String, String> table, int typ, String producer )
	{
		if( threadpool == null )
		{
			init();
		}
		// The table must contain at least "aufid"; AutoMail interprets it together with the
		// numeric type code.
		threadpool.start( new AutoMail( table, typ, producer ) );
	}

	private static void sendIntern( int id, int typ, String producer )
	{
		Hashtable<String,String> table = new Hashtable<>();
		// The ticket ID is the only data passed, as the "aufid" entry that AutoMail reads.
		table.put( "aufid", String.valueOf( id ) );
		send( table, typ, producer );
	}

	public static void sendWV( String aufID, String wv )
	{
		if( MAIL_WIEDERVORLAGE_RES.get() )
		{
			Hashtable<String,String> table = new Hashtable<>();
			table.put( "aufid", aufID );
			table.put( "wvzeit", wv );
			// Follow-up mails use AutoMail code 6 and carry the follow-up time in "wvzeit" beside
			// the ticket ID.
			send( table, 6, null );
		}
	}

	public static void send( int typ, int id, String producerEM )
	{
		// Cleared by the *_USER_DEFAULT_CHANGE types before they fall through, which inverts the
		// meaning of the user switch for them.
		boolean standard = true;
		switch( typ )
		{
			case AUTO_ESCALATION:
				if( MAIL_AUTO_ESCA_DISP.get() )
				{
					sendIntern( id, 9, producerEM );
				}
				if( MAIL_AUTO_ESCA_NEWRES.get() )
				{
					sendIntern( id, 10, producerEM );
				}
				break;
			case AUTORISIEREN_USER_DEFAULT_CHANGE:
				standard = false;
			case AUTORISIEREN:
			case AUTORISIEREN2:
				// With MAIL_AUTORISIERUNG_USER on, AUTORISIEREN sends code 3 and
				// AUTORISIEREN_USER_DEFAULT_CHANGE only logs a suppression. With it off, the plain
				// type sends nothing to the user while the default-change type sends code 3.
				if( standard && MAIL_AUTORISIERUNG_USER.get() || !standard && !MAIL_AUTORISIERUNG_USER.get() )
				{
					sendIntern( id, 3, producerEM );
				}
				else if( MAIL_AUTORISIERUNG_USER.get() )
				{
					HDLogger.info( "Suppress user authorize mail ticket " + id );
				}
			// Has no break above it, so every authorization type also reaches this resource check
			// and sends code 4 when MAIL_AUTORISIERUNG_RES is on.
			case AUTORISIEREN_RES:
				if( MAIL_AUTORISIERUNG_RES.get() )
				{
					sendIntern( id, 4, producerEM );
				}
				break;
			case MANU_ESCALATION:
				if( MAIL_MANU_ESCA_DISP.get() )
				{
					sendIntern( id, 7, producerEM );
				}
				if( MAIL_MANU_ESCA_NEWRES.get() )
				{
					sendIntern( id, 8, producerEM );
				}
				break;
			case BEENDEN_USER_DEFAULT_CHANGE:
				standard = false;
			case BEENDEN:
				// Same inverted switch logic as authorization, using MAIL_BEENDEN_USER and code
				// 13, but this branch ends with a break.
				if( standard && MAIL_BEENDEN_USER.get() || !standard && !MAIL_BEENDEN_USER.get() )
				{
					sendIntern( id, 13, producerEM );
				}
				else if( MAIL_BEENDEN_USER.get() )
				{
					HDLogger.info( "Suppress user finish mail ticket " + id );
				}
				break;
			case ANFRAGE:
				if( MAIL_ANFRAGE_DISP.get() )
				{
					sendIntern( id, 2, producerEM );
				}
				break;
			case AUTO_MAHNUNG:
				if( MAIL_DEADLINE_DISP.get() )
				{
					sendIntern( id, 11, producerEM );
				}
				if( MAIL_DEADLINE_RES.get() )
				{
					sendIntern( id, 12, producerEM );
				}
				break;
			// The resource and dispatcher switches are checked independently, so one event can
			// queue two jobs, code 5 and code 21.
			case SIGNIFICANT_CHANGE_RES:
				if( MAIL_MAILEINGANG_RES.get() )
				{
					sendIntern( id, 5, producerEM );
				}
				if( MAIL_MAILEINGANG_DISP.get() )
				{
					sendIntern( id, 21, producerEM );
				}
				break;
			case ESCA_WARN_YELLOW:
				if( MAIL_ESCA_WARN_YELLOW.get() )
				{
					sendIntern( id, 17, producerEM );
				}
				break;
			case ESCA_WARN_RED:
				if( MAIL_ESCA_WARN_RED.get() )
				{
					sendIntern( id, 18, producerEM );
				}
				break;
			case DEAD_WARN_YELLOW:
				if( MAIL_DEAD_WARN_YELLOW.get() )
				{
					sendIntern( id, 19, producerEM );
				}
				break;
			case DEAD_WARN_RED:
				if( MAIL_DEAD_WARN_RED.get() )
				{
					sendIntern( id, 20, producerEM );
				}
				break;
			default:
				break;
		}
	}

    /**
     * Erzeugt den Mail-Filter.
     */
    protected static HashSet<String> generateMailFilter()
    {
        // Collects lower-cased account names plus the local part and domain of each reader
        // account's From address and of the global sender. For example, a From of "u@h" adds "u"
        // and "h".
        EmailAccountList emailAccounts = EmailReader_Main.MAIL_ACCOUNTS.get();
        HashSet<String> filter = new HashSet<>();
        for( int i = 0; i < emailAccounts.size(); i++ )
        {
            EmailAccount emailAccount = emailAccounts.get( i );
            filter.add( emailAccount.getAccount().toLowerCase() );
            String absenderMail = emailAccount.getFrom();
            int addpos;
            // Senders without an '@' contribute only the account name; the assignment inside the
            // condition saves the position for the substring calls.
            if( absenderMail != null && (addpos = absenderMail.indexOf( '@' )) > -1 )
            {
                filter.add( absenderMail.substring( addpos + 1 ).toLowerCase() );
                filter.add( absenderMail.substring( 0, addpos ).toLowerCase() );
            }
        }

        String absenderMail = MAIL_FROM.get();
        int addpos;
        // Unlike the loop above, this has no null check, so MAIL_SENDER must be configured.
        if( (addpos = absenderMail.indexOf( '@' )) > -1 )
        {
            filter.add( absenderMail.substring( 0, addpos ).toLowerCase() );
            filter.add( absenderMail.substring( addpos + 1 ).toLowerCase() );
        }
        return filter;
    }

	public void run()
	{
		try
		{
			// Sender and recipient parsing happen here on the pool thread rather than in the
			// constructor, so a malformed address ends in the catch block below and becomes a
			// ticket error step.
			InternetAddress from = getEmailAddress( absender );
			from.setPersonal( absenderAlias, "UTF-8" );
			String host = MAIL_HOST.get();
			Integer port = MAIL_PORT.get();
            // POP3 is not used
            String pop3Host = null;
            String pop3Port = null;
            MailAuthenticationMethod authMode = MailAuthenticationMethod.NONE;
            String user = "";
            String password = "";
            // Any positive authentication setting turns on SMTP login with the configured user and
            // the decrypted password; otherwise empty credentials are passed.
            if( MAIL_AUTHENTICATION.get() > 0 )
            {
                authMode = MailAuthenticationMethod.SMTP;
                user = MAIL_USER.get();
                password = Encryption.decrypt( MAIL_PASSWORD.get() );
            }
            // Falls back to STARTTLS and logs the error when the configured name is not a
            // MailEncryption constant.
            MailEncryption encryption = MailEncryption.STARTTLS;
            try
            {
                encryption = MailEncryption.valueOf( MAIL_ENCRYPTION.get() );
            }
            catch( IllegalArgumentException exc )
            {
                HDLogger.error( exc );
            }

			// empfaenger, cc and bc must be non-null. Each one is normalised with
			// checkRecipientString; it is split on ';' only when it contains one, otherwise it is
			// parsed as a single address.
			if( empfaenger.length() > 0 )
			{
                empfaenger = checkRecipientString( empfaenger );
				if( empfaenger.indexOf( ';' ) > -1 )
				{
                    to = getRecipients( empfaenger );
				}
				else
				{
                    InternetAddress toAdress = getEmailAddress( empfaenger );
					if( toAdress != null )
					{
						to = new InternetAddress[]{toAdress};
					}
				}
			}

			if( cc.length() > 0 )
			{
                cc = checkRecipientString( cc );
				if( cc.indexOf( ';' ) > -1 )
				{
                    ccs = getRecipients( cc );
				}
				else
				{
                    InternetAddress ccAdress = getEmailAddress( cc );
					if( ccAdress != null )
					{
						ccs = new InternetAddress[]{ccAdress};
					}
				}
			}

			if( bc.length() > 0 )
			{
                bc = checkRecipientString( bc );
				if( bc.indexOf( ';' ) > -1 )
				{
                    bccs = getRecipients( bc );
				}
				else
				{
                    InternetAddress bccAdress = getEmailAddress( bc );
					if( bccAdress != null )
					{
						bccs = new InternetAddress[]{bccAdress};
					}
				}
			}

			// Sending is abandoned when neither To nor CC holds a valid address; Bcc alone is not
			// enough. The abort is only logged and adds no ticket step.
			if( to == null && ccs == null )
            {
                LogManager.getLogger( "Mail" ).error( "Send E-Mail: Auftrag "+buendelid+" Schritt "+rea+" hatte keinen gültigen Empfänger." );
                return;
            }

			// just add a "valid" key string
            String foreignKeyColumn = FOREIGN_KEY_COLUMN.get();
			// The configured column name is mapped to a custom ticket field, and its current value
			// becomes the foreign key used in the subject and the X-SendReference header.
			TicketField<String> customField = AliasMapper.getCustomTicketFieldForKey( foreignKeyColumn );
            if( customField != null )
            {
                this.foreignKey = TicketManager.getReaderForSystem().getTicket( this.buendelid ).getValue( customField );
            }

			ArrayList<MailAttachment> dataToAttach = new ArrayList<>();
            for( int i = 0; i < fileNames.size(); i++ )
			{
				String fn = (String)attachments.elementAt( i );
				String name = fileNames.elementAt( i ).toString();
				boolean inline;
				if( html )
				{
					// An attachment counts as inline only in HTML mail, and only when the body
					// references it as src="cid:<MIME-encoded name>".
					String inlineName = "src=\"cid:" + BaseEmail.encodeMIMEText( name ) + "\"";
					inline = theText.indexOf( inlineName ) > -1;
				}
				else
				{
					inline = false;
				}
                PersistenceEntry path = AppDataLocation.getAttachmentDirectory();
                // The first character of the stored path is removed before it is resolved against
                // the attachment directory.
                MailUtilities.addToList( path.resolve( fn.substring( 1 ) ), name, inline, dataToAttach );
			}
            attachmentDatasources = dataToAttach.toArray( new MailDataSource[0] );

            subjectToSend = derBetreff;
            // The foreign key is put before the subject only when it is longer than three
            // characters and not already present. For example, a key of "ABC" is too short, while
            // "ABCD" gives "ABCD " + subject.
            if( foreignKey != null && foreignKey.length() > 3 && derBetreff.indexOf( foreignKey ) == -1 )
            {
                subjectToSend = foreignKey + " " + derBetreff;
				}

            // POP3 host and port are always null here, and the port is passed as a string.
            send( host, String.valueOf( port ), pop3Host, pop3Port, authMode, encryption, user, password, from );
        }
        catch( Throwable ex ) // NOSONAR Just catch all, just log it
        {
            // Any Throwable during preparation or sending is logged with the subject and then
            // recorded on the ticket by fehler.
            LogManager.getLogger( "Mail" ).warn( emailsLangRess.getString( "MAILerr2" ) + " Subject: " + derBetreff );
            fehler( ex );
            LogManager.getLogger( "Mail" ).error( ex );
		}
	}

    private void sendMail( InternetAddress from, String host, Integer port, String pop3Host, String pop3Port,
                           MailAuthenticationMethod authMode, String user, String password,
                           MailEncryption encryption ) throws MessagingException
	{
	}

	/**
     * Prueft, ob im String ein Zeichen steht, welches nicht zum Standard-USACII-7-Set gehoert. Diese Zeichen muessen
     * durch Base64 ersetzt werden.
     *
     * @param str der Text
     * @return true, wenn ein Sonderzeichen innerhalb des Strings ist
     */
    protected static final boolean nonascii( String str )
	{
		char ch;
		for( int i = 0; i < str.length(); i++ )
		{
			ch = str.charAt( i );
			// Code 0x7f (DEL) and everything above it count as non-ASCII, so "Grüße" returns true
			// at the 'ü'.
			if( ch >= 0x7f )
			{ // enthält Unicode
				return true;
			}
			// Control characters below a space also count, except CR, LF and tab. An empty string
			// returns false.
			if( ch < ' ' && ch != '\r' && ch != '\n' && ch != '\t' )
			{
				return true;
			}
		}
		return false;
	}

	private void fehler( Throwable e )
	{
		// Adds a step with action ID -11 to the ticket and puts the exception's toString into the
		// description; no text and no address fields are stored.
		addRealisierung( buendelid, null, -11, null, null, null, null, e.toString() );
	}

    /**
     * Mail Realisierung
     */
    protected static int addRealisierung( int bid, String txt, int aktID, String versender, String an, String cc,
                                          String bcc, String description )
    {
        // Only non-null address arguments become step fields. The description is always stored,
        // even when null, and the processing time is set to the current clock.
        MutableReaStepData data = new MutableReaStepData();
        if( an != null )
        {
            data.put( ReaStepVO.FIELD_EMAIL_AN, an );
        }
        if( cc != null )
        {
            data.put( ReaStepVO.FIELD_EMAIL_CC, cc );
        }
        if( bcc != null )
        {
            data.put( ReaStepVO.FIELD_EMAIL_BCC, bcc );
        }
        if( versender != null )
        {
            data.put( ReaStepVO.FIELD_EMAIL_IN, versender );
        }
        data.put( ReaStepVO.FIELD_DESC, description );
        data.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( System.currentTimeMillis() ) );
        ReaStepTextVO text = ReaStepTextVO.of( txt, false );
        ActionVO action = ActionManager.getInstance().get( aktID );
        ExtensionArguments args = ExtensionArguments.create();
        // For action -14 the user display name field is explicitly put as null.
        if( aktID == -14 )
        {
            data.put( ReaStepVO.FIELD_USER_DISPLAY_NAME, null );
        }
        // The step is applied inside a privileged user scope, which the try-with-resources closes
        // afterwards, so the caller's own permissions do not limit the change; the return value is
        // passed through from applyAction.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            return TicketManager.getManipulator().applyAction( bid, data, text, action, args );
        }
    }

    protected static String checkRecipientString( String addressString )
    {
        // Turns a comma into ';' only when an '@' has been seen since the last separator, so a
        // comma inside a display name before the address survives. For example, "a@b, c@d" becomes
        // "a@b; c@d", while in "Team, Sales <s@d>" the first comma stays.
        if( addressString.indexOf( ',' ) > -1 )
        {
            char[] signs = addressString.toCharArray();
            boolean addPos = false;
            for( int i = 0; i < signs.length; i++ )
            {
                if( signs[i] == '@' )
                {
                    addPos = true;
                }
                else if( signs[i] == ',' && addPos )
                {
                    signs[i] = ';';
                    addPos = false;
                }
            }
            addressString = new String( signs );
        }
        return addressString;
    }

    protected InternetAddress[] getRecipients( String an )
    {
        // Each ';'-separated token is trimmed and parsed; invalid ones are logged and skipped, and
        // an address already collected is not added again.
        StringTokenizer eimailTokens = new StringTokenizer( an, ";" );
        Vector<InternetAddress> anWen = new Vector<>();
        while( eimailTokens.hasMoreTokens() )
        {
            String test = eimailTokens.nextToken().trim();
            // Relies on msgTyp and theText and drops a token that equals theText, ignoring case.
            if( msgTyp == 2 || msgTyp == 11 )
            {
                if( test.equalsIgnoreCase( theText ) )
                {
                    LogManager.getLogger( "Mail" ).warn( "No Mail back to Ressource. " + test );
                    continue;
                }
            }
            InternetAddress address;
            if( (address = getEmailAddress( test )) != null )
            {
                if( anWen.indexOf( address ) == -1 )
                {
                    anWen.addElement( address );
                }
            }
            else
            {
                LogManager.getLogger( "Mail" ).info( "Addresse Error: " + test );
            }
        }

        // Returns null rather than an empty array, so run() treats a list with no valid address as
        // having no recipient.
        if( anWen.size() == 0 )
        {
            return null;
        }
        else
        {
            return anWen.toArray( new InternetAddress[anWen.size()] );
        }
    }

    public static boolean testEmailAddressString( String in )
    {
        return getEmailAddress( in ) != null;
    }

    public static InternetAddress getEmailAddress( String addr )
    {
        // Parse errors are logged through HDLogger instead of being thrown, and the result is null
        // for an unusable address.
        return new EmailAddressUtils().getEmailAddress( addr, ex -> {
            HDLogger.error( ex );
        } );
    }

    /**
     * Diese Methode wandelt einen String um und liefert ein String-Array fuer Adressen zurueck
     *
     * @param in Adress-String
     * @return Adress-String-Array
     */
    public static String[] convertToAddressArray( String in )
    {
        String test;
        if( in == null || in.length() <= 0 )
        {
            return new String[0];
        }

        // Input without ';' or ',' is checked as one trimmed address; the original case is kept in
        // the result, although the check is done on a lower-cased copy.
        if( in.indexOf( ';' ) <= -1 && in.indexOf( ',' ) <= -1 )
        {
            in = in.trim();
            if( testEmailAddressString( in.toLowerCase() ) )
            {
                return new String[]{in};
            }
            return new String[0];
        }

        // Both ';' and ',' separate tokens here, so a comma inside a display name splits it. Valid
        // tokens are returned lower-cased and duplicates are kept.
        StringTokenizer eimailTokens = new StringTokenizer( in, ";," );
        Vector<String> allAdresses = new Vector<>();
        while( eimailTokens.hasMoreTokens() )
        {
            test = eimailTokens.nextToken().trim();
            if( testEmailAddressString( test ) )
            {
                allAdresses.addElement( test.toLowerCase() );
            }
        }

        if( allAdresses.size() > 0 )
        {
            return allAdresses.toArray( new String[allAdresses.size()] );
        }
        return new String[0];
    }

    /**
     * returns a String with the emailadresses in the InternetAddress[] seperated by ; or null if none
     */
    public static String getAddressString( Address[] allAdrs )
    {
        // Joins the bare addresses with ';' and returns null for a null or empty array; each
        // element must be an InternetAddress.
        String stringRet = null;
        if( allAdrs != null )
        {
            for( Address allAdr : allAdrs )
            {
                String addr = ((InternetAddress)allAdr).getAddress();
                if( stringRet == null )
                {
                    stringRet = addr;
                }
                else
                {
                    stringRet += ";" + addr;
                }
                // Stops adding once the joined string exceeds 200 characters, so the result can be
                // longer than 200 but never gains another address after that point.
                if( stringRet.length() > 200 )
                {
                    return stringRet;
                }
            }
        }
        return stringRet;
    }

    @Override
    protected String getSubject() throws MessagingException
    {
        return subjectToSend;
    }

    @Override
    protected InternetAddress[] getTo() throws MessagingException
    {
        return to;
    }

    @Override
    @Nullable
    protected InternetAddress[] getCc() throws MessagingException
    {
        return ccs;
    }

    @Override
    @Nullable
    protected InternetAddress[] getBcc() throws MessagingException
    {
        return bccs;
    }

    @Override
    @Nullable
    protected Properties getHeaders()
    {
        // Instance mail is not a reply, so no message ID is passed and the In-Reply-To and
        // References headers are left out.
        return getHeaders( theIdentID, foreignKey, null );
    }

    /**
     * Creates the header for the System-ID and foreign System-ID
     *
     * @param theID     the local id with identifier
     * @param fork      the foreign key
     * @param messageID the message id this mail replies to
     * @return header map
     */
    protected static Properties getHeaders( String theID, String fork, String messageID )
    {
        Properties result = new Properties();
        // X-Mailer is always set, while the ident and reference headers are added only for
        // non-empty values.
        result.setProperty( XMAILER, HD_XMAILER_STRING );
        if( theID != null && theID.length() > 0 )
        {
            result.setProperty( HD_TICKET_IDENT_STRING, theID );
        }

        if( fork != null && fork.length() > 0 )
        {
            result.setProperty( HD_TICKET_REF_STRING, fork );
        }
        // Both reply headers get the same message ID so that mail clients thread the message under
        // the original.
        if( !StringFunctions.isEmpty( messageID ) )
        {
            result.setProperty( "In-Reply-To", messageID );
            result.setProperty( "References", messageID );
        }
        // Add configurable headers
        OutgoingMailHeaderMap mailHeaderMap = MAIL_HEADERS.get();
        if( mailHeaderMap != null )
        {
            Set<Map.Entry<String, String>> entrySet = mailHeaderMap.entrySet();
            for( Map.Entry<String, String> entry : entrySet )
            {
                // Configured headers are applied last, and setProperty replaces earlier values, so
                // a configured header of the same name overrides the built-in one.
                result.setProperty( entry.getKey(), entry.getValue() );
            }
        }
        return result;
    }

    @Override
    protected String getMessage() throws MessagingException
    {
        return theText;
    }

    @Override
    @Nonnull
    protected String getMessageMime() throws MessagingException
    {
        // Only two kinds are produced: "HTML" when the html flag is set, otherwise "plain".
        return html ? "HTML" : "plain";
    }

    @Override
    @Nullable
    protected MailDataSource[] getFiles() throws MessagingException
    {
        return attachmentDatasources;
    }

    @Override
    @Nonnull
    protected Logger getLogger()
    {
        return LogManager.getLogger( "Mail" );
    }


}
