/*
 * Static helpers shared by the server. They own the lazily created JJServer connector, register
 * configured databases on it as user data sources, and use those connections to create tickets
 * across tblBuendel, tblRealisierung and tblAuftraege, insert steps, and compute and store
 * deadlines. Methods that take a Connection leave closing it to the caller; methods that open one
 * through getJJServer().getConnection("HDS") close it themselves in finally. Shared state lives in
 * static fields: the connector, the cached server time offset, the cached mail account rows and
 * the open-order controller. getServerTimeDiff needs the OptionenUtil command already registered
 * on the connector, and calculateProcessingTime needs the open-order controller set first.
 */
package srv;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.FreifeldSettingList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.http.servlet.ClientLocale;
import com.inet.jj.srv.JJServer;
import com.inet.lib.json.Json;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;

import java.io.FileInputStream;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.automatic.AutoProcess;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.timeline.ResourceTimelineManager;
import srv.jtapi.JTAPIinterface;
import srv.mail.Mail;
import srv.orderlistcache.OrderListCommandFactory;

/**
 * All members are static, so every caller shares one connector, one cache of mail account rows and
 * one server time offset.
 */
public class ServerUtilities
{

  /**
   * Welche Datenbank liegt uns zugrunde ? (Sql Server, Oracle, etc.)
   */

  public static final int      DB_UNKNOWN = 0;
  /**
   * HD_db_Typ holds one of these codes after setDatabaseType; until then it keeps the int default
   * 0, which equals DB_UNKNOWN.
   */
  public static final int      SQL_SERVER_DB  = 2;
  public static final int      ORACLE_DB  = 3;
  public static final int      MYSQL_DB   = 4;
  public static final Integer  NULL_AS_USER_ID = null; // no user: steps written by the server itself
  

  /**
   * Client-Option: automatisches Verlinken beim Splitten eines Auftrags.
   */
  private static final int CLIENT_OPTION_AUTOLINKING_BEIM_SPLITEN = 65536;
  
  
  /**
   * Column types for the Name/Value result set built by setAuthResultsetTyps; this array and
   * COLUMNS_NAME_VALUE must keep the same length and order.
   */
  private static final int[] TYPEN_NAME_VALUE  =
  { Types.VARCHAR, Types.VARCHAR };

  private static final String[] COLUMNS_NAME_VALUE = new String[] { "Name", "Value" };

  /**
   * With EIN_NAME this describes the one-column result sets from getSingleStringResultSet;
   * getTerminalCount swaps in EIN_INTEGER but keeps the column name.
   */
  private static final int[] EIN_STRING =
  { java.sql.Types.VARCHAR };

  private static final String[] EIN_NAME = new String[] { "Name" };

  private static final int[] EIN_INTEGER =
  { java.sql.Types.INTEGER };


  /**
   * Type of the single newDeadLine column returned by getDeadline.
   */
  private static final int[] TYPEN_DEADLINE = new int[]
  { java.sql.Types.TIMESTAMP };

  private static final String[] COLUMNS_DEADLINE = new String[] { "newDeadLine" };

  private static final String EMPTY_STR = "";

  /**
   * Built once by getClientSettings from the JVM default locale and reused afterwards; nothing
   * resets it.
   */
  private static String currencyPattern = null;

  /**
   * Rows from loadImapData, shared by getMailData and getImapAccounts; realizeImapChange sets it
   * back to null so the next call rebuilds it.
   */
  private static ArrayList<Object[]> imapData = null;

  /**
   * Entry i types column i of COLUMNS_IMAP and slot i of each row produced by loadImapData.
   */
  private static final int[] TYPEN_IMAP  =
  { java.sql.Types.INTEGER, java.sql.Types.VARCHAR,
    java.sql.Types.VARCHAR,java.sql.Types.VARCHAR,java.sql.Types.VARCHAR ,java.sql.Types.INTEGER};

  private static final String[] COLUMNS_IMAP = new String[] { "counter", "ImapAccount",
                                                              "ImapKategorie","ImapAlias", "ImapName","Valid" };
  
  public static TriggerHandler TRIGGERS = new TriggerHandler();
  

  /**
   * getFile answers with one binary cell; the column is named Filename although it holds the
   * file's bytes.
   */
  private static final int[] TYPEN_FILE =
          { java.sql.Types.LONGVARBINARY };

  private static final String[] COLUMNS_FILE = new String[] { "Filename" };

  /**
   * Config values read by getClientSettings; a null mail host is sent to the client as an empty
   * string.
   */
  private static final ConfigValue<String>              MAIL_HOST                        = new ConfigValue<>(HDConfigKeys.MAIL_HOST);
  private static final ConfigValue<TicketIdDefList>    TICKET_ID_DEF_LIST              = new ConfigValue<>(HDConfigKeys.TICKET_ID_DEF_LIST);
  private static final ConfigValue<Boolean>             GERAETE_VERERBUNG                = new ConfigValue<>(HDConfigKeys.GERAETE_VERERBUNG);
  private static final ConfigValue<Integer>             CLIENT_START_OPTION              = new ConfigValue<>(HDConfigKeys.CLIENT_START_OPTION);
  private static final ConfigValue<String>              ADDITIONAL_DEVICE_COLUMN         = new ConfigValue<>(HDConfigKeys.ADDITIONAL_DEVICE_COLUMN);
  private static final ConfigValue<String>              SPERRLIST                        = new ConfigValue<>(HDConfigKeys.SPERRLIST);
  private static final ConfigValue<String>              CLIENT_TREE_CONFIG               = new ConfigValue<>(HDConfigKeys.CLIENT_TREE_CONFIG);
  private static final ConfigValue<String>              MAIL_AUTORISIERUNG_RES           = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_RES);
  private static final ConfigValue<Boolean>             MAIL_BEENDEN_USER                = new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER);
  private static final ConfigValue<Boolean>             MAIL_AUTORISIERUNG_USER          = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER);
  private static final ConfigValue<Integer>             USER_ACCESS_FILTER               = new ConfigValue<>(HDConfigKeys.USER_ACCESS_FILTER);
  private static final ConfigValue<Integer>             ESCALATION_WARNING_ACTION        = new ConfigValue<>(HDConfigKeys.ESCALATION_WARNING_ACTION);
  private static final ConfigValue<String>              CLIENT_HOSTNAME                  = new ConfigValue<>(HDConfigKeys.CLIENT_HOSTNAME);
  private static final ConfigValue<String>              CLIENT_CONFIG_FILE               = new ConfigValue<>(HDConfigKeys.CLIENT_CONFIG_FILE);
  private static final ConfigValue<String>              REQUEST_CONDITION_FILE           = new ConfigValue<>(HDConfigKeys.REQUEST_CONDITION_FILE);
  private static final ConfigValue<String>              MAIL_SENDER                      = new ConfigValue<>(ConfigKey.MAIL_SENDER);
  private static final ConfigValue<String>              MAIL_SENDER_ORDER                = new ConfigValue<>(HDConfigKeys.MAIL_SENDER_ORDER);
  private static final ConfigValue<FreifeldSettingList> FREIFELDER                       = new ConfigValue<>(HDConfigKeys.FREIFELDER);
  /**
   * Whenever the database list is set, each entry that has a name is registered on the connector
   * through addAsUserDataSource, so changed URLs or credentials replace the older registration.
   */
  private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONFIG_INFO_LIST      = new ConfigValue<DatabaseConfigInfoList>(HDConfigKeys.DB_CONFIGS) {
    @Override
    protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
      super.setValue(strValue);
      DatabaseConfigInfoList dbList = super.get();
      for (DatabaseConfigInfo db : dbList) {
        if (db.getDbName() != null) {
          addAsUserDataSource(db.getDbName());
        }
      }
    }
  };

  /**
   * Changing the driver log flag switches the connector between levels 3 and 1 at once if the
   * connector already exists; otherwise getJJServer reads the flag when it creates it.
   */
  private static final ConfigValue<Boolean>             DRIVER_LOG                       = new ConfigValue<Boolean>(ConfigKey.LOG_DRIVER) {
    @Override
    protected void setValue(String strValue) throws IllegalArgumentException {
      super.setValue(strValue);
      if (jjserver != null) {
        synchronized (JJServer.class) {
          ServerUtilities.jjserver.setLogLevel(super.get() ? 3 : 1);
        }
      }
    }
  };

  /**
   * Sent to clients as ShowBearb by getClientSettings.
   */
  public static final ConfigValue<Boolean>              CLIENT_ENDUSER_SHOWBEARBEITER    = new ConfigValue<>(HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER);

  /**
   * getClientSettings copies each of these whose value is non-null with non-empty text into the
   * client properties, keyed by the config key name.
   */
  private static final ConfigValue[] CONFIG_VALUES_TO_SEND_THE_CLIENT =
  {
    ADDITIONAL_DEVICE_COLUMN,
    SPERRLIST,
    CLIENT_TREE_CONFIG,
    MAIL_AUTORISIERUNG_RES,
    MAIL_AUTORISIERUNG_USER,
    MAIL_BEENDEN_USER,
    USER_ACCESS_FILTER,
    ESCALATION_WARNING_ACTION,
    CLIENT_HOSTNAME,
    CLIENT_CONFIG_FILE,
    REQUEST_CONDITION_FILE,
    MAIL_SENDER,
  };

  /**
   * true, wenn der Server unter Linux läuft.
   */
  public static boolean 	  linuxServer = false;

  /*
   * Welche Datenbank liegt uns zugrunde ? (Sql Server, Oracle, etc.)
   */
  public static int HD_db_Typ;
  /** Name der HelpDesk-Datenbankverbindung (muß das selbe in Client und Server sein) */
  public static final String HELPDESK_DB = "HDS";
  /**
   * Name of the second data source; registering it through addAsUserDataSource sets
   * isSMSavailable.
   */
  public static final String SMS_DB      = "SMS";

  /**
   * Sent to clients as the SMS property; only addAsUserDataSource sets it, and nothing here sets
   * it back to false.
   */
  public static boolean    isSMSavailable = false;
  public static boolean    isImportZeit = false;

  /**
   * Hier steht definiert wann etwas keine Sprachspezifisch ist....
   */
  public static final String sprache_Standard =    "xx";

  private static int      TIMER_COUNTER   = 0;

  /**
   * Port read from the listener config key; any text Integer.valueOf rejects, such as "abc" or an
   * empty string, falls back to 8002 instead of failing.
   */
  public static final ConfigValue<Integer> GUI_PORT = new ConfigValue<Integer>(ConfigKey.LISTENER_PORT) {
    @Override
    protected Integer convert(String strValue) throws IllegalArgumentException {
      try {
        return Integer.valueOf(strValue);
      } catch (Exception e) {
        return new Integer(8002);
      }
    }
  };


  /**
   * Created on first use by getJJServer under a lock on JJServer.class; DRIVER_LOG takes the same
   * lock when it changes the log level.
   */
  private static JJServer jjserver;

  public static MetaController conti = new MetaController();

  /**
   * Controller used by calculateProcessingTime to reload tickets; set by getOpenOrderController or
   * setOpenOrderController.
   */
  private static OpenOrderController testConti;

  /**
   * Adapter für die intime Anbindung an eine TK-Anlage.
   */
  public static JTAPIinterface jtapiObs = null;

  /**
   * SQL-Hilfsobjekt für den aktuellen Datenbanktyp
   */
  public static SqlUtilities sqlUtilities = new SqlUtilities(HD_db_Typ);

  public static ServerInterface serverInterface;

  /**
   * Automatische Prozesse.
   */
  static AutoProcess autoProc;

  static boolean smsDB_Connect = false;

  /**
   * Offset in milliseconds between the database clock and this machine; -1 means not yet
   * determined.
   */
  private static long serverTimeDiff = -1;
  private static String fileSeperator = null;
  public static Locale   serverLocale = Locale.getDefault();
  
  /**
   * Message bundle for the server locale, loaded once when the class initializes; getLangMsg looks
   * its keys up here.
   */
  public static ListResourceBundle hdsLangRess = (ListResourceBundle) ListResourceBundle.getBundle("lang.HDSMsg", serverLocale);

  static {
    //initialize the updateable class loader for commands
    LoaderUtils.getUpdateableClassLoader();
  }

  
  /**
   * Formats a message from the server bundle; getLangMsgBundle handles the fallback for a missing
   * key.
   */
  public static String getLangMsg( String msgID, Object... msgParameter ){
    return getLangMsgBundle(msgID, hdsLangRess, msgParameter);
  }
  
  /**
   * Looks msgID up in the bundle and runs MessageFormat on the result with the parameters. A
   * missing key is not an error: the ID itself becomes the pattern, so msgID "Hello {0}" with
   * parameter "Bob" and no such key yields "Hello Bob". In both cases MessageFormat quoting rules
   * apply, so single quotes in the text act as quote marks.
   */
  public static String getLangMsgBundle( String msgID, ResourceBundle resBun, Object... msgParameter ){
    String msg = msgID;
    try {
      msg = resBun.getString(msg);
    } catch (MissingResourceException e){}
    msg = MessageFormat.format(msg, msgParameter);
    return msg;
  }

  /**
   * @return version information without the version description
   */
  public static int getCurrentRelease()
  {
      // testDB compares this number with the Release column of tblOptionen and reports a wrong
      // database on any difference.
      return 252;
  }

  /**
   * Builds a new connector on the given port with the updateable class loader, query statistics on
   * and only command mode. As a side effect it sets linuxServer from the os.name property,
   * matching any name that contains linux once lower-cased.
   */
  @Nonnull
  public static JJServer initJJServer(int portNR) {
    String test = System.getProperty("os.name", "").toLowerCase();
    linuxServer = test.indexOf("linux") > -1;
    JJServer jjs = new JJServer(portNR, LoaderUtils.getUpdateableClassLoader());
    jjs.setEnableQueryStatistics(true);
    jjs.setOnlyCommandMode(true);
    return jjs;
  }

  /**
   * turn the Konnektor LOG on and off
   * 
   * @param on
   */
  public static void changeLogStream(boolean on){
    // Uses the same two levels as DRIVER_LOG, 3 for on and 1 for off; getJJServer creates the
    // connector first if it doesn't exist yet.
    if (on) {
      getJJServer().setLogLevel(3);
    }else {
      getJJServer().setLogLevel(1);
    }
  }

  /**
   * Registers the named entry of the database config list on the connector under its own name; a
   * null URL, or one of 10 characters or fewer, registers nothing.
   */
  public static void addAsUserDataSource(String dbName) {
    // Returns while the static field is still null, that is before its initializer has finished.
    if (DATABASE_CONFIG_INFO_LIST == null) {
      return;
    }
    DatabaseConfigInfoList list = DATABASE_CONFIG_INFO_LIST.get();
    DatabaseConfigInfo configInfo = list.get(dbName);
    String url = configInfo.getUrl();
    if (url != null && url.length() > 10) {
      // The lastUpdateCount option is appended only for URLs with that prefix that don't mention
      // it yet, so repeated calls don't add it twice.
      if (url.startsWith("jdbc:inetdae7:") && !url.contains("lastUpdateCount")) {
        url += "&lastUpdateCount=true";
      }
      String user = configInfo.getUser();
      String pw = configInfo.getDecodedPassword();
      String driverClassName = configInfo.getDriverClassName();
      addUserDataSourceToJJServer(url, pw, user, driverClassName, dbName);
      if (SMS_DB.equals(dbName)) {
        isSMSavailable = true;
      }
    }
  }

  /**
   * Tests a database connection
   * 
   * @param theUrl database URL that test against
   * @param pwd Password
   * @param theUser User name
   * @param driverClassName Class name driver
   * @param name one of {@link HELPDESK_DB}, {@link SMS_DB}
   * @param logOnErrorLevel log errors on error level, otherwise on debug level
   * @return null on success, otherwise a error message
   */
  public static String testDB(String theUrl, String pwd, String theUser, String driverClassName, String name, boolean logOnErrorLevel)
  {
      // The temporary data source is registered under the thread name plus thread ID, so tests
      // running at the same time on different threads use separate entries; the finally block
      // removes it again.
      String threadID = Thread.currentThread().getName() + Thread.currentThread().getId();
      Connection dbCon = null;
      Statement st = null;
      ResultSet rs = null;
      String returnValue = null;
      // Only this exact driver class name chooses the database-specific authorization message
      // further down.
      boolean isOracle = driverClassName.equals("com.inet.ora.OraDriver");
      try
      {
          //register driver is needed for ORAdriver
          addUserDataSourceToJJServer(theUrl, pwd, theUser, driverClassName, threadID);

          // DriverManager's login timeout is global to the JVM, so the old value is saved and put
          // back in the inner finally, even when getConnection fails.
          int origTimeout = DriverManager.getLoginTimeout();
          DriverManager.setLoginTimeout(10);
          try {
            dbCon = getJJServer().getConnection( threadID);
            // For the HDS database the first row of tblOptionen must carry the current release; an
            // empty table gives -1 and so counts as the wrong database.
            if( HELPDESK_DB.equals(name)) {
              // Konsistenzprüfung, ob die Datenbank zur Version des Servers paßt
              st = dbCon.createStatement();
              rs = st.executeQuery("SELECT * FROM tblOptionen");
              boolean hadNext = rs.next();
              int release = hadNext?rs.getInt("Release"):-1;
              int shouldBeRelease = getCurrentRelease();
              if(release != shouldBeRelease)
              {
                  returnValue = hdsLangRess.getString("FalscheDB");
              }
            } else {
              // For other databases a successful connection is enough; product and driver names
              // are only logged.
              DatabaseMetaData dbMeta = dbCon.getMetaData();
              HDLogger.info(dbMeta.getDatabaseProductName() + " " + dbMeta.getDriverName());
            }
          } finally {
            DriverManager.setLoginTimeout(origTimeout);
          }
      }
      catch (Throwable er)
      {
          // The error text is localized with the requesting thread's locale. An unknown host in
          // the cause, an authorization failure (by exception type or an "Access denied for user"
          // text) and a TLS10 mention each get their own message; for TLS10 the hint is appended
          // to the driver's text instead of replacing it.
          String msg = er.getMessage();
          Locale locale = ClientLocale.getThreadLocale();
          if( er.getCause() instanceof UnknownHostException ){
            msg = ((ListResourceBundle)ListResourceBundle.getBundle("lang.HDSMsg", locale)) .getString("UnknownHost");
          } else if( er instanceof SQLInvalidAuthorizationSpecException || (er.getMessage() != null && er.getMessage().contains("Access denied for user"))){
            msg = ((ListResourceBundle)ListResourceBundle.getBundle("lang.HDSMsg", locale)) .getString(isOracle ? "InvalidAuthorizationDb" : "InvalidAuthorization");
          } else if( msg != null && msg.contains("TLS10")){
            msg += "\n" + ((ListResourceBundle)ListResourceBundle.getBundle("lang.HDSMsg", locale)) .getString("DatabaseTLSUpdateNeeded");
          }
          // If no text is left, the exception's toString is returned, so a failure never comes
          // back as null.
          if( msg == null || msg.length() == 0 ){
            msg = er.toString();
          }
          returnValue = msg;
          
          // logOnErrorLevel only chooses the log level; the returned message is the same either
          // way.
          HelpDeskServerException exception = new HelpDeskServerException(er, HelpDeskErrorCodes.SQL_CONNECTION_TEST_ERROR);
          if( logOnErrorLevel ){
            HDLogger.error(exception);;
          } else {
            HDLogger.debug(exception);
          }
      } finally
      {
          // Each close sits in its own try, so a null or failing resource doesn't stop the others
          // or the removal of the temporary data source.
          try { rs.close(); } catch( Throwable e ){/**/}
          try { st.close();} catch (Throwable e){/**/}
          try { dbCon.close();} catch( Throwable e ){/**/}
          try {
              getJJServer().removeUDS(threadID);
          }
          catch (Throwable ex)
          {
              // Dummer Fehler, bleib aber am besten stehen!
              HDLogger.error(ex);
          }
      }

      return returnValue;
  }
  
  /**
   * Registriert die Datenbankverbindung als User Data Source im Konnektor.
   * 
   * @param driverClassName Class name driver
   * @param theUrl Database URL that test against
   * @param pwd Password
   * @param theUser User name
   * @param udsId Database ID
   * 
   */
  private static void addUserDataSourceToJJServer(String theUrl, String pwd, String theUser, String driverClassName, String udsId) {
    // Loading the class runs its static initializer, through which drivers register with
    // DriverManager; a missing class is ignored here.
    if( driverClassName != null ){
      try {
        Class.forName(driverClassName);//force the load of the driver class
      } catch (ClassNotFoundException e) {
        // ignore
      }
    }
    // Null user and password become empty strings, so the properties and the comparison in
    // isSameUDS see the same values as a call that passed empty strings.
    if (theUser == null) {
      theUser = "";
    }
    if (pwd == null) {
      pwd = "";
    }

    Properties info = generateConnectionProperties(theUser, pwd, driverClassName);

    // get the properties of an existing UDS with this ID
    Properties existingUds = getJJServer().getUDS(udsId);

    // Already existing?
    if (existingUds != null) {
      // same description?
      if (isSameUDS(existingUds, theUrl, pwd, theUser)) {
        // same connection
        return;
      }

      // cleanup older connection
      try {
        // A differing entry is removed first; a failure there is logged and addUDS is still tried.
        getJJServer().removeUDS(udsId);
      }
      catch (Throwable ex) {
        // Dummer Fehler, bleib aber am besten stehen!
        HDLogger.error(ex);
      }
    }

    getJJServer().addUDS(udsId,  // the database id
      null,
      theUrl, // the connection string
      info);
  }

  private static boolean isSameUDS(Properties existingUds, String theUrl, String pwd, String theUser) {
    // Objects.equals lets null match null, so a null URL equals a missing url property.
    boolean same = Objects.equals(theUrl, existingUds.getProperty("url"));
    same &= Objects.equals(pwd, existingUds.getProperty("password"));
    same &= Objects.equals(theUser, existingUds.getProperty("user"));
    return same;
  }

  /**
   * User and password are always set; for the MySQL driver a session variable is added so
   * backslashes in SQL string literals are taken literally.
   */
  private static Properties generateConnectionProperties(String user, String pw, String driverClassName) {
    Properties info = new Properties();
    info.put("user", user);
    info.put("password", pw);

    // für MySQL muss "NO_BACKSLASH_ESCAPES" gesetzt werden
    if ("com.mysql.cj.jdbc.Driver".equals(driverClassName))
    {
        info.put("sessionVariables", "sql_mode = 'NO_BACKSLASH_ESCAPES'");
    }
    return info;
  }

  /**
   * @return Locale
   */
  public static Locale getServerLocal()
  {
      return serverLocale;
  }

  /**
   * Liefert das "millis Delta" das auf aktuelle Datum auf diesem Rechner
   * hinzu gezählt werden muß, um das aktuelle Datum auf dem Server zu
   * berechnen !
   *
   * @return long
   */
  @SuppressFBWarnings(value="SQL_INJECTION_JDBC", justification="constant SQL command is used")
  public static long getServerTimeDiff()
  {
    // Computed on the first call and cached; later calls return the cached value until
    // resetServerTimeDiff sets it back to -1. An offset of exactly -1 ms looks uncached and is
    // queried again on the next call.
    if( serverTimeDiff == -1 ) {
      Connection con = null;
      Statement st = null;
      ResultSet rs = null;
    
      // The SQL text is the connector command OptionenUtil; if it isn't registered, an
      // IllegalStateException is thrown before any connection is opened.
      String command = (String)getJJServer().getCommand( "OptionenUtil");
      if( command == null ) throw new IllegalStateException("Command 'OptionenUtil' noch nicht initialisiert");
      try
      {
          // Holen von einer SQL-Connection
          con = getJJServer().getConnection("HDS");
          st = con.createStatement();
          rs = st.executeQuery( command);
          rs.next();
          // Offset equals database time minus local time; a ServerTime of 12:00:05.000 read at
          // local 12:00:02.000 gives 3000.
          serverTimeDiff = rs.getTimestamp( "ServerTime").getTime() - System.currentTimeMillis();
      }
      catch (Throwable ex)
      {
          HDLogger.error( ex);
          // On any failure the offset is cached as 0, so local time is used and no new query runs
          // until a reset.
          serverTimeDiff = 0;
          ServerUtilities.systemOut("CSDateDiff Exc ",ex, "");
      } finally
      {
          // Wichtig: Keine Datenbankresourcen vergeuden da noch andere Prozesse
          // Datenbankverbindungen brauchen.
          try { rs.close(); } catch( Throwable  e ){/**/}
          try { st.close();} catch (Throwable e){/**/}
          try { con.close();} catch( Throwable e ){/**/}
      }
    
    }
    return serverTimeDiff;
  }

  /**
   * Setzt die Zeitdifferenz zurück, damit sie beim nächsten Zugriff neu bestimmt wird.
   *
   */
  static void resetServerTimeDiff()
  {
      serverTimeDiff = -1;
  }
  
  /**
   * @return Calendar
   */
  public static Calendar getCalendar(){
      return Calendar.getInstance(TimeZone.getDefault());
  }
  

  /**
   * @param dbType int
   */
  public static void setDatabaseType(int dbType)
  {
      // sqlUtilities is rebuilt for the new type; before the first call it was built with the int
      // default 0.
      HD_db_Typ = dbType;
      sqlUtilities = new SqlUtilities(HD_db_Typ);
  }
  
  /**
   * Einfache Log-Ausgabe mit dem Standard-Logger
   */
  public static void systemOut( String sqlQueryID, Throwable e, String msg)
  {
    systemOut( sqlQueryID, e, msg, HDLogger.LOG);
  }
                                
  /**
   * Gibt Problem, Speicherinformationen, Nachricht und die Exception-Kette ins Log aus
   */
  public static void systemOut( String problem, Throwable e, String msg, Logger logger)
  {                              
    // First line: the problem text, then total and free heap in bytes, tab-separated.
    logger.info( problem+ "\t" + Runtime.getRuntime().totalMemory() + "\t" + 
        Runtime.getRuntime().freeMemory());
    if( msg!= null )
    {
      // A null msg skips this line; an empty one still logs a tab and a newline.
      StringBuffer msgBuffer = new StringBuffer();
      msgBuffer.append( "\t");
      msgBuffer.append( msg);
      msgBuffer.append( "\n");
      logger.info( msgBuffer.toString());
    }
    if( e != null ) 
    {                                           
      logger.error( e);
      // Walks the SQLException chain through getNextException and logs state and error code for
      // each link, so two chained SQLExceptions give two warn lines. Any other exception ends the
      // walk after the single error log.
      while( e != null )
      {
        if( e instanceof SQLException )
        {
          logger.warn( "\tSQL State:" +((SQLException) e).getSQLState() + "\tError Code:" +((SQLException)e).getErrorCode());
          e = ((SQLException)e).getNextException();
        }
        else e = null;                             
      }
    }    
    
    
  }

  // ************************        FUNKTIONEN F. DEN CLIENT    **************************************************
  /**
   * Liefert die Deadline für den übergeben Auftrag ! (Client-Anfrage)
   */
  public static ResultSet getDeadline( String resID, String priID, Timestamp ts) throws Exception
  {
    // The IDs arrive as strings, and Integer.valueOf throws NumberFormatException for non-numeric
    // text, which reaches the caller. The deadline is calculated from ts, and the value from
    // calcDeadline, possibly null, becomes the single cell.
    ListResultSet theRS = new ListResultSet();
    theRS.setColumns( COLUMNS_DEADLINE);
    theRS.setColumnTypes( TYPEN_DEADLINE);
    Timestamp deadlineTS = calcDeadline( Integer.valueOf( resID).intValue(), Integer.valueOf( priID).intValue(), ts);
    return theRS.setSingleValue( deadlineTS, true);
  }
  
  @SuppressFBWarnings(value="SQL_INJECTION_JDBC", justification="only int can be passed in")
  public static boolean resetDeadline(int aID) throws SQLException
  {
    // Recalculates the deadline from now only for tickets that already have one; a ticket without
    // DeadlineZeit is left alone and still returns true.
    boolean retval = true;
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    try
    {
      con = getJJServer().getConnection("HDS");
      st = con.createStatement();
      // Within the if, the ticket ID serves as both bundle and ticket ID for setDeadline, with
      // force set so the stored value is overwritten.
      rs = st.executeQuery( "SELECT ResID, PriID, DeadlineZeit FROM tblAuftraege WHERE AufID = " + aID);
      rs.next();
      if( rs.getTimestamp( "DeadlineZeit") != null){
        //neue setzen
        setDeadline( con, rs.getString( "ResID"), String.valueOf( aID), String.valueOf( aID), rs.getString( "PriID"), true );
      }
    } catch( Throwable er )
    {
      // Any failure, including a missing row where rs.next returns false, is logged and reported
      // as false instead of thrown.
      retval = false;
      HDLogger.error( er );
    }
    finally {
        try { rs.close(); } catch ( Throwable ex ){}
        try { st.close(); } catch ( Throwable ex ){}
        try { con.close(); } catch ( Throwable ex ){}
    }
    return retval;                              
  }

  /**
   * Berechnet die Deadline für Ressource und Priorität ab dem übergebenen Zeitpunkt.
   *
   * @param resID int
   * @param priID int
   * @param ts Timestamp
   * @return Timestamp deadlineTS
   */
  public static Timestamp calcDeadline( int resID, int priID, Timestamp ts)
  {
    // The resource timeline computes the target time from ts; a null Date from it comes back as
    // null.
    ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
    final Date deadlineTime = rtm.calcTargetTime(resID, priID, ts);
    return deadlineTime != null? new Timestamp( deadlineTime.getTime() ) : null;
  }

  public static void setDeadline( Connection con, String resID, String bunID, String aufID, String priID, boolean force)
  {
    // Calculates from the current time, then parses bundle and ticket IDs; non-numeric strings
    // throw NumberFormatException to the caller.
    Timestamp deadline = calcDeadline( Integer.valueOf( resID).intValue(), Integer.valueOf( priID).intValue(), new Timestamp( System.currentTimeMillis()));
    setDeadline( con, Integer.valueOf( bunID).intValue(), Integer.valueOf( aufID).intValue(), deadline, force);
  }
  
  @SuppressFBWarnings(value="SQL_INJECTION_JDBC", justification="only int can be passed in")
  public static void setDeadline( Connection con, int bunID, int aufID, @Nullable Timestamp deadline, boolean force)
  {
    Statement st = null;
    ResultSet rs = null;
    try
    {
      // Scroll-sensitive and updatable because the new deadline is written back through the result
      // set row.
      st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      if(deadline != null){
        rs = st.executeQuery( "SELECT AufID, DeadLineZeit FROM tblAuftraege WHERE AufID = " + aufID );
        rs.next();
        // Without force an existing deadline is kept: with force false and DeadLineZeit already
        // set, both tables stay untouched.
        if( force || ( rs.getObject( "DeadLineZeit" ) == null ) )
        {
          rs.updateObject( "DeadLineZeit", deadline);
          rs.updateRow();
          // Writing a new deadline also resets the bundle's DeadLine column to 0 through the same
          // statement.
          st.execute("UPDATE tblBuendel SET DeadLine = 0 WHERE BunID = " + bunID);
        }
      } else {
        // A null deadline clears the stored one only when force is set; the bundle row is not
        // touched in this case.
        if( force ){
          st.execute( "UPDATE tblAuftraege SET DeadLineZeit = Null WHERE AufID = " + aufID );
        }
      }
    }
    catch( SQLException sqlex )
    {
      // SQL errors, including a missing ticket row, are logged and not rethrown; the connection
      // belongs to the caller and stays open.
      systemOut("Protokoll", sqlex, "Konnte Deadline nicht setzen!");
    }
    finally
    {
      if(rs != null)
      {
        try { rs.close(); } catch ( Throwable e ){}
      }
      try { st.close(); } catch ( Throwable e ){}
    }
  }

  public static String getFileSeparator() {
    // Cached after the first lookup; "//" is used only when the system property is absent.
    if(fileSeperator==null)
      fileSeperator = System.getProperty("file.separator", "//");
    return fileSeperator;
  }

  /**
   * Asks every registered duplicator extension to copy attachments from the original step to the
   * new one and ORs their flags, so one extension reporting a copy is enough for
   * atLeastOneAttDuplicated. With no extensions both flags are false.
   */
  private static TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult duplicateAllAttachments(Connection connection, int originalTicketId, int originalStepId, int duplicateTicketId, int duplicateTicketStepId ) {
    boolean atLeastOneAttDuplicated = false;
    boolean nonEmbeddedAttIncluded = false;
    ServerPluginManager spm = ServerPluginManager.getInstance();
    for (TicketAttachmentsDuplicatorExtension extension : spm.get(TicketAttachmentsDuplicatorExtension.class)) {
      TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult result = extension.duplicateAttachments(connection, originalTicketId, duplicateTicketId, originalStepId, duplicateTicketStepId);
      if (result.isAtLeastOneAttDuplicated()) {
        atLeastOneAttDuplicated = true;
      }
      if (result.isNonEmbeddedAttIncluded()) {
        nonEmbeddedAttIncluded = true;
      }
    }
    return new TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult(atLeastOneAttDuplicated, nonEmbeddedAttIncluded);
  }

  @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Internal API, Input can only be fixed files")
  public static ResultSet getFile(String fileName) throws Throwable {
    // Relative names resolve against the application data base path; absolute names are used as
    // given.
    Path filePath = Paths.get(fileName);
    if (!filePath.isAbsolute()) {
      filePath = AppDataLocation.getBaseLocationPath().resolve(filePath);
    }
    ListResultSet theRS = new ListResultSet();
    FileInputStream fs = new FileInputStream(filePath.toFile());
    byte[] Inputtext = new byte[fs.available()];
    fs.read(Inputtext);
    fs.close();
    // Returned as a one-cell result set typed LONGVARBINARY holding the raw bytes.
    theRS.setColumns(COLUMNS_FILE);
    theRS.setColumnTypes(TYPEN_FILE);
    return theRS.setSingleValue(Inputtext, true);
  }

  /**
   * liefert alle angelegten Mail-Konten mit gültiger Absenderadresse für den neuen Auftrag Dialog zurück
   * @return ArrayList Object[] mit 0 = laufende Nummer, 1 = Absenderadresse, 2 = Kategoriepfad, 3 = Alias, 4 = Konto, 5 = 1 bei Fehler, sonst 0
   */
  private static ArrayList<Object[]> loadImapData()
  {
    // Builds one row per mail account in the layout of the doc comment, keeping only accounts
    // whose sender address passes Mail.testEmailAddressString.
    ArrayList<Object[]> daten = new ArrayList<>();
    EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
    for(int i = 0 ; i <accounts.size(); i++){
      EmailAccount account = accounts.get(i);
      Object[] datensatz = new Object[6];
      datensatz[1] = account.getFrom();
      try
      {
        //Kategoriepfad ermitteln
        Integer categoryId = account.getCategoryId();
        // A category lookup that throws is logged and leaves an empty path, so the account is
        // still listed.
        String categoryPath = CategoryManager.getInstance().findCategoryPathOrThrow(categoryId);
        datensatz[2] = categoryPath.toLowerCase();
      }
      catch( Exception exc )
      {
        HDLogger.error(exc);
        datensatz[2] = "";
      }
      String name = account.getFromName();
      // A blank From name such as "  " falls back to the account name, which is then shown as
      // alias and used for sorting.
      if (name == null || name.trim().length() <= 0) {
        // without a From name the account name is used
        name = account.getAccount();
      }
      datensatz[3] = name;
      datensatz[4] = account.getAccount();
      String error = account.getErrorMessage();
      // Flag is 1 when the account carries a non-empty error message, else 0.
      datensatz[5] = error != null && error.length() != 0 ? 1 : 0;
      if (account.getFrom() != null && Mail.testEmailAddressString(account.getFrom())) {
        daten.add(datensatz);
      }
    }
    // Sorted by alias with String.compareTo, which is case-sensitive, so "Zed" comes before
    // "alpha".
    Collections.sort(daten, new Comparator<Object[]>(){
      public int compare(Object[] o1, Object[] o2)
      {
        return ((String)o1[3]).compareTo( (String)o2[3]);
      }
    });
    // The counter is set after sorting, so column 0 is the row's position in alias order, starting
    // at 0.
    for( int i = 0; i < daten.size(); i++ ) daten.get( i)[0] = i;
    return daten;
  }

  public static void realizeImapChange()
  {
    // Drops the cache so the next getMailData or getImapAccounts reloads the accounts, and clears
    // the IMAP change flag on the meta controller.
    imapData = null;
    conti.setChanged( MetaController.CHANGED_IMAP, false);
  }

  public static ArrayList<Object[]> getMailData()
  {
    // Returns the cached list itself, so every caller sees and affects the same rows.
    if(imapData==null) imapData = loadImapData();
    return imapData;
  }

  /**
   * liefert alle angelegten Mail-Konten mit gültiger Absenderadresse für den neuen Auftrag Dialog zurück
   * @return ResultSet mit counter, ImapAccount = Absenderadresse, ImapKategorie = Kategoriepfad, ImapAlias, ImapName = Konto und Valid = 1 bei Fehler, sonst 0
   */
  public static ResultSet getImapAccounts()
       throws Throwable
  {
    ListResultSet theRS = new ListResultSet();
    if(imapData==null) imapData = loadImapData();
    theRS.setColumns( COLUMNS_IMAP);
    theRS.setColumnTypes( TYPEN_IMAP);
    // The rows are the cached list, in the order and layout produced by loadImapData.
    theRS.setValues( imapData);
    return theRS;
  }
  

  /**
   * Addiert alle Prozesszeiten in einem Bündel auf und speichert die Summe
   * in tblBuendel.
   *
   * @param con Connection
   * @param id int
   */
  @SuppressFBWarnings(value="SQL_INJECTION_JDBC", justification="only int can be passed in")
  public static void calculateProcessingTime(Connection con, int id)
  {
    // Sums each step's duration in whole minutes, dividing per step: 09:00:00 to 09:01:59 adds 1,
    // and two such steps add 2, not 3. Steps missing a start or end time are skipped.
    int summe = 0;
    try(
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery("SELECT StartZeit, EndZeit FROM tblRealisierung " +
          "WHERE BunID = " + id);
    ) {
      while (rs.next())
      {
        Timestamp start = rs.getTimestamp("StartZeit");
        Timestamp ende = rs.getTimestamp("EndZeit");
        if (start != null && ende != null)
        {
          summe += (ende.getTime() - start.getTime()) / 60000;
        }
      }
      // The total replaces SummeZeit for the bundle; a bundle without steps gets 0.
      try (PreparedStatement pst = con.prepareStatement("UPDATE tblBuendel Set SummeZeit = ? WHERE BunID = " + id)) {
        pst.setInt(1, summe);
        pst.execute();
      }
      // Auftrag neu laden, da er ja verändert wurde.
      Auftrag auf = testConti.getAuftrag(id);
      if (auf != null) {
        testConti.getResource(auf.getResource().getId()).realizeChanges(testConti);
      }
    }
    catch( Throwable ex )
    {
      HDLogger.error( "Fehler bei calculate processing time: " );
      HDLogger.error(ex);
    }
  }

  /**
   * Wrapper ohne Quellschritt, Deadline und Sollzeit.
   *
   * @return Auftrag-ID des neuen Auftrags
   */
  public static int buildAuftrag(Connection con, int usrID, int resID, int priID,
      int klaID, int itiID, int ishtml, Integer kategorieId, String betreff, String auftrag,
      String spezFeld, String bunFeld1, String bunFeld2, String bunFeld3, String bunFeld4, Timestamp zeitpunkt,
      Integer creatorID, String displayName, String lastProcessor, String inTyp, int status)
  {
    // Passes sourceStep -1 and null deadline and target time, so the deadline is calculated when
    // resID > 0, and orgBundle stays -1 unless tblRealisierung has a row with ReaID -1.
    return buildAuftrag(con, usrID, resID, priID, klaID, itiID, ishtml, kategorieId, betreff, auftrag, spezFeld, bunFeld1, bunFeld2,
        bunFeld3, bunFeld4, zeitpunkt, creatorID, displayName, lastProcessor, inTyp, status, -1, null, null);
  }

  /**
   * Auftrag Erzeugen

   * Erzeugt Einträge in tblBuendel, tblRealisierung und tblAuftraege.
   *
   * @param usrID Anfragensteller. Die UserID des Auftraggebers
   * @param resID Ressourcen ID Auftrag an wen ?
   * @param priID Prioritaet des Auftrages
   * @param itiID Leistung ID, die Leistung für die dieser Auftrag aufgeschrieben wird.
   * @param bunFeld1 String Bündelfeld 1
   * @param bunFeld2 String Bündelfeld 2
   * @param bunFeld3 String Bündelfeld 3
   * @param bunFeld4 String Bündelfeld 4
   * @param betreff String Betreff des Auftrages, wird in tblAuftraege abgespeichert.
   * @param auftrag String Der eigentliche Auftrag, also der Autragsrumpf.
   * @param spezFeld String Die Bezeichnung des Auftraggebers, wird in tblAuftraege abgespeichert.
   * @param ishtml int ungleich 0, wenn der Auftragstext HTML ist
   * @param creatorID Integer ID des Erstellers, null oder -1 wenn unbekannt
   * @param displayName Der Anzeigename des Erstellers
   * @param lastProcessor String Bearbeiter
   * @param inTyp intTyp Wie kam dieser Auftrag ins System ?
   * @param status int Welchem Status setze ich die Anfrage zu
   * @return ID des neuen Auftrags, -1 bei einem Fehler
   */
  @SuppressFBWarnings(value="SQL_INJECTION_JDBC", justification="only int can be passed in")
  public static int buildAuftrag(Connection con, int usrID, int resID, int priID,
      int klaID, int itiID, int ishtml, Integer kategorieId, String betreff, String auftrag_argument,
      String spezFeld, String bunFeld1, String bunFeld2, String bunFeld3, String bunFeld4, Timestamp zeitpunkt,
      Integer creatorID, String displayName, String lastProcessor, String inTyp, int status,
      int sourceStep, Object deadline_argument, Object targettime)
  {
    try
    {
      // Autocommit is turned off so the inserts into tblBuendel, tblRealisierung, tblAuftraege and
      // tblFreeLinks commit together at the end of the block; the outer finally turns it back on
      // even if it was off before the call.
      con.setAutoCommit(false);
      // The whole insert sequence runs inside
      // DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions, and each run of the
      // block draws a new ticket ID and returns it.
      int bunId = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(()->{
        //3. Berechne Deadline
        Object deadline = deadline_argument;
        // A given deadline is used as is; otherwise one is computed only for a real resource
        // (resID > 0), and a null Date leaves the deadline null.
        if (deadline == null && resID > 0) {
          ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
          final Date deadlineTime = rtm.calcDeadline(resID, priID);
          deadline = deadlineTime != null ? new Timestamp(deadlineTime.getTime()) : null;
        }

        String auftrag = auftrag_argument;
        // The same new ID becomes BunID and AufID, so the ticket is the master of its own bundle.
        int id = TicketManipulatorBackdoor.getBackdoor().getIDGenerator().generateNewTicketID();

        //4. Prepare insert in Bundles Table
        Statement st = null;
        ResultSet rs = null;
        try {
          st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
          // WHERE 1 = 0 returns no rows but yields an updatable result set with the table's
          // columns, used only for moveToInsertRow; tblAuftraege and tblFreeLinks are filled the
          // same way below.
          rs = st.executeQuery("Select * From tblBuendel Where 1 = 0");
          rs.moveToInsertRow();
          rs.updateInt("BunID", id);
          rs.updateInt("Status", status);
          rs.updateString("Bearbeiter", lastProcessor);
          // LastEditorID is written only for a known creator; null and -1 both leave the column
          // unset.
          if (creatorID != null && creatorID != -1) {
            rs.updateInt("LastEditorID", creatorID);
          }
          rs.updateString("BunFeld1", bunFeld1);
          rs.updateString("BunFeld2", bunFeld2);
          rs.updateString("BunFeld3", bunFeld3);
          rs.updateString("BunFeld4", bunFeld4);
          rs.updateObject("SollZeit", targettime);
          rs.insertRow();

          rs.last();
          // Vorsorglich schließen, damit es keinen Konflikt mit dem nächsten Result-Set gibt.
          try {
            rs.close();
          } catch (Throwable e) {
            // ignore is used to close the recourse and do not hide any exception in the try
          }

          //5. Prepare insert in tblRealisierung
          rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE ReaID = " + sourceStep);
          // A matching source step supplies the description and mail addresses for the new step,
          // and its OrgBunID marks the ticket being split from; without a match orgBundle stays
          // -1.
          String description = null;
          String bcc = null;
          String cc = null;
          String an = null;
          String emailAddr = null;
          int orgBundle = -1;
          if (rs.next()) {
            description = rs.getString("Description");
            emailAddr = rs.getString("EmailIn");
            an = rs.getString("EmailAn");
            cc = rs.getString("EmailCC");
            bcc = rs.getString("EmailBCC");
            orgBundle = rs.getInt("OrgBunID");
          }

          // Neuen Eintrag in tblRealisierung erzeugen mit Aktion 4 (Neu)
          String orgReference = null;
          String newReference = null;

          // The new step with action 4 goes in through the same tblRealisierung result set, so
          // addRealisierung opens no statement of its own and closes neither. Because autocommit
          // is off, its bundleVisible check is skipped here.
          int reaID = addRealisierung(con, rs, id, id,
                4,
                zeitpunkt, creatorID, displayName, emailAddr,
                an, cc, bcc, 0, null, 0, description);
          // Attachments are copied from the source step to the new step only when splitting from
          // an existing ticket.
          if (orgBundle > -1) {
            // Duplicate attachments
            final TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult attDupResult =
                    duplicateAllAttachments(con, orgBundle, sourceStep, id, reaID);
            // When at least one attachment is copied, Anlagen is set only if one of them isn't
            // embedded, and the current row of rs gets AttAufID set to the new ticket ID.
            if (attDupResult.isAtLeastOneAttDuplicated()) {
              if (attDupResult.isNonEmbeddedAttIncluded()) {
                try (Statement updateAttFlagStm = con.createStatement()) {
                  updateAttFlagStm.executeUpdate("UPDATE tblBuendel SET Anlagen=1 WHERE BunID=" + id);
                }
              }

              rs.updateInt("AttAufID", id);
              rs.updateRow();
              // HTML Referenzen ändern
              orgReference = " src=\"Attachments/ticket/" + orgBundle + "/" + sourceStep + "/";
              // The rewrite swaps the old attachment path prefix for the new one: orgBundle 17,
              // sourceStep 230, id 42 and reaID 905 turn src="Attachments/ticket/17/230/ into
              // src="Attachments/ticket/42/905/ in the HTML text below.
              newReference = " src=\"Attachments/ticket/" + id + "/" + reaID + "/";
            }
          }

          // Bei Status > 99 zusätzlich einen Schritt mit Aktion 5 anlegen.
          if (status > 99) {
            // The extra step reuses rs, the timestamp and the creator, and carries no addresses,
            // text or description.
            addRealisierung(con, rs, id, id, 5, zeitpunkt,
                creatorID, displayName, null, null, null, null, 0, null, 0, null);
          }

          // Vorsorglich schließen, damit es keinen Konflikt mit dem nächsten Result-Set gibt.
          try {
            rs.close();
          } catch (Throwable e) {
            // ignore is used to close the recourse and do not hide any exception in the try
          }
          rs = st.executeQuery("SELECT * FROM tblAuftraege WHERE 1 = 0");
          rs.moveToInsertRow();
          rs.updateInt("UsrID", usrID);
          rs.updateInt("ResID", resID);
          rs.updateInt("PriID", priID);
          rs.updateInt("ItiID", itiID);
          rs.updateInt("BunID", id);
          rs.updateInt("AufID", id);
          rs.updateInt("ishtml", ishtml);
          rs.updateInt("KlaID", klaID);
          // Master 1 and AnfReaID pointing to the action-4 step tie the ticket to its first step.
          rs.updateInt("Master", 1);
          rs.updateInt("AnfReaID", reaID);
          // References are rewritten only in HTML text and only when attachments were copied;
          // plain text is stored unchanged.
          if (ishtml != 0 && orgReference != null) {
            // HTML oder so unverändert übernehmen, nur die Referenzen ändern
            auftrag = auftrag.replace(orgReference, newReference);
          }
          rs.updateString("Auftrag", auftrag);
          // A null category is stored as SQL NULL rather than 0.
          if (kategorieId != null) {
            rs.updateInt("BetID", kategorieId);
          } else {
            rs.updateNull("BetID");
          }
          rs.updateString("DerBetreff", betreff);
          rs.updateString("spezFeld", spezFeld);
          rs.updateObject("DeadlineZeit", deadline);
          rs.updateString("EmailEingang", inTyp);
          rs.insertRow();

          try {
            rs.close();
          } catch (Throwable e) {
            // ignore is used to close the recourse and do not hide any exception in the try
          }

          // automatische Verlinkung beim Splitten in beide Richtungen
          int clientOptions = CLIENT_START_OPTION.get();
          // Bit test on the client start options: 65536 is a single bit, so options 65537 enable
          // linking and 1 doesn't. Only splits (orgBundle > -1) get the two tblFreeLinks rows, one
          // per direction.
          if (orgBundle > -1 && (clientOptions & CLIENT_OPTION_AUTOLINKING_BEIM_SPLITEN) > 0) {
            rs = st.executeQuery("SELECT * FROM tblFreeLinks WHERE 0 = 1");
            rs.moveToInsertRow();
            rs.updateInt("FromAufID", id);
            rs.updateInt("ToAufID", orgBundle);
            rs.insertRow();
            rs.moveToInsertRow();
            rs.updateInt("FromAufID", orgBundle);
            rs.updateInt("ToAufID", id);
            rs.insertRow();
            try {
              rs.close();
            } catch (Throwable e) {
              // ignore is used to close the recourse and do not hide any exception in the try
            }
          }

          // The commit is the last step of the block, so a failure before it leaves nothing
          // committed and the outer catch rolls back.
          con.commit();

        } finally {
          try {
            // Closes whichever result set was opened last; earlier ones were closed along the way.
            rs.close();
          } catch (Throwable e) {
            // ignore is used to close the recourse and do not hide any exception in the try
          }
          try {
            st.close();
          } catch (Throwable e) {
            // ignore is used to close the recourse and do not hide any exception in the try
          }
        }
        return id;
      });
      return bunId;
    }
    catch( Exception ex )
    {
      try
      {
        // Any exception, also from ID generation or attachment copying, rolls back, and the method
        // returns -1 instead of throwing.
        con.rollback();
      }
      catch( Throwable rollerr )
      {
        // ignore is used to close the recourse and do not hide any exception in the try
      }

      HDLogger.debug("Neu: " + inTyp);

      if (ex instanceof SQLException) {
        // SQL errors and other failures are logged under different error codes, after the input
        // type is logged at debug level.
        HDLogger.error(new HelpDeskServerException(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR));
      } else {
        HDLogger.error(new HelpDeskServerException(ex, HelpDeskErrorCodes.FATAL_ERROR));
      }
      return -1;
    } finally
    {
      try
      {
        // Restores autocommit on the caller's connection in every case.
        con.setAutoCommit( true);
      }
      catch( Throwable rollerr )
      {
        // ignore is used to close the recourse and do not hide any exception in the try
      }
    }
  }

  /**
   * Fügt einen Schritt ein, dessen Start- und Endezeit gleich dem Zeitpunkt sind.
   */
  public static synchronized int addRealisierung( Connection con, ResultSet rs,
                                      int bID, int auf, int aktID,
                                      Timestamp zeitpunkt,
                                      @Nullable Integer userID, String theName2,
                                      String emailAddr, String an, String cc,
                                      String bcc, int attAufID, String was, int textTyp,
                                      String description)
      throws SQLException
  {
    // Shorthand for a step with resource 0, start and end both at zeitpunkt, and no hourly rate or
    // flat fee.
    return addRealisierung( con, rs, bID, auf, aktID, 0, zeitpunkt, zeitpunkt,
      null, userID, theName2, emailAddr, an, cc, bcc, attAufID, was, textTyp, description, null );
  }

  /**
   * Fügt einen Schritt ein und aktualisiert danach Ticket-Cache und Suchindex.
   */
  public static synchronized int addRealisierungAndUpdateTicketManagerCache( Connection con, ResultSet rs,
                                      int bID, int auf, int aktID,
                                      Timestamp zeitpunkt,
                                      @Nullable Integer userID, String theName2,
                                      String emailAddr, String an, String cc,
                                      String bcc, int attAufID, String was, int textTyp,
                                      String description)
      throws SQLException
  {
    // Runs the same insert as the short overload inside
    // updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent for ticket auf; the new step's ReaID
    // is passed back.
    return TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(auf,
        ()->addRealisierung( con, rs, bID, auf, aktID, 0, zeitpunkt, zeitpunkt,
            null, userID, theName2, emailAddr, an, cc, bcc, attAufID, was, textTyp, description, null ));
  }

  /**
   * Eine Realisierung (einen Schritt) in tblRealisierung einfügen.
   *
   * @param con Connection
   *
   * @param rs
   *          Das Funktions-Result-Set zum Einfügen der neuen Zeile, darf NULL
   *          sein !
   * @param bID
   *          BunID, der der Schritt bei bestimmten Aktionen zugeordnet wird
   * @param auf
   *          AufID, der der Schritt zugeordnet wird
   * @param aktID
   *          Aktions Code
   * @param resource
   *          Ressource
   * @param zeitStart
   *          Startzeit
   * @param zeitEnde
   *          Endezeit
   * @param stundensatz
   *          neuer Stundensatz
   * @param userID
   *          Benutzerinformation
   * @param theName2
   *          Anzeigename
   * @param emailAddr
   *          Absenderadresse
   *
   * @return ReaID des neuen Schritts
   */
  public static synchronized int addRealisierung( @Nullable Connection con, @Nullable ResultSet rs,
                                      int bID, int auf, int aktID,
                                      int resource,
                                      Timestamp zeitStart,
                                      Timestamp zeitEnde, Object stundensatz,
                                      @Nullable Integer userID, String theName2,
                                      String emailAddr, String an, String cc,
                                      String bcc, int attAufID, String was, int textTyp,
                                      String description, Object pauschale)
      throws SQLException
  {
    // All three addRealisierung variants are static synchronized and share the class lock. The
    // ReaID is drawn before anything is written, so a failed insert still uses up an ID.
    int reaID = TicketManipulatorBackdoor.getBackdoor().getIDGenerator().generateNewReaStepID();

    Statement st = null;
    // A user ID of -1 is treated like no user, so both the step and LastChangedByID get NULL.
    if (userID != null && userID == -1)
    {
      userID = null;
    }
    try
    {
      // With no result set passed in, a statement and an empty updatable result set are opened
      // here and closed in finally; a result set from the caller stays open and stays the
      // caller's.
      if (rs == null)
      {
        st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
        rs = st.executeQuery( "SELECT * FROM tblRealisierung WHERE 1=0" );
      }
      rs.moveToInsertRow();

      //bestimmte Aktionen werden dem Bündel bID zugeordnet
      if( Actions.isMoveReaStepWithActionFromBundleSlaveToMaster(aktID))
        rs.updateInt( "BunID", bID);
      else
        rs.updateInt( "BunID", auf);
      // Actions accepted by isMoveReaStepWithActionFromBundleSlaveToMaster put the step on bundle
      // bID, all others on the ticket's own ID; OrgBunID always keeps the ticket ID.
      rs.updateInt( "ReaID", reaID);
      rs.updateInt( "OrgBunID", auf);
      rs.updateInt( "AktID", aktID);
      rs.updateObject( "StartZeit", zeitStart);
      rs.updateObject( "EndZeit", zeitEnde);
      if (stundensatz != null) rs.updateObject( "Stundensatz", stundensatz);
      if( pauschale != null) rs.updateObject( "Pauschale", pauschale);

      // Descriptions longer than 250 characters are cut to 245 plus "...", 248 in total; 300
      // characters become 248.
      if( description != null && description.length() > 250 ) {
          description = description.substring( 0,245) + "...";
      }
      rs.updateString( "Description", description);

      rs.updateString( "was", was);
      rs.updateInt( "ishtml", textTyp);
      if(userID == null ) rs.updateNull( "UserID" );
      else rs.updateInt( "UserID", userID );
      // LastChangedByID on the bundle row of auf is updated before the step row is inserted,
      // through a separate prepared statement.
      updateLastChangedBy(auf, userID, con);

      rs.updateString( "DisplayName", theName2 );
      rs.updateString( "EmailIn", emailAddr );
      // Recipient lists go through cutEmails so they fit the columns.
      rs.updateString( "EmailAn", cutEmails( an ) );
      rs.updateString( "EmailCC", cutEmails( cc ) );
      rs.updateString( "EmailBCC", cutEmails( bcc ) );
      rs.updateInt( "RessID", resource );
      if( attAufID > 0 ) rs.updateInt( "AttAufID", attAufID );

      // bundleVisible is set only for actions visible to bundle end users, when the connection is
      // in autocommit mode, and when the ticket is master in its bundle; inside a transaction the
      // flag stays unset.
      if (Actions.isVisibleForBundleEnduser(aktID) && (con != null && con.getAutoCommit() || rs != null &&  rs.getStatement().getConnection().getAutoCommit())) {
        final TicketVO ticket = TicketManager.getReaderForSystem().getTicket(auf);
        if (ticket != null && ticket.isMasterInBundle()) {
          rs.updateBoolean("bundleVisible", true);
        }
      }

      rs.insertRow();
      // After the insert the result set sits on its last row; buildAuftrag then updates the row at
      // this position.
      rs.last();
    }
    catch( SQLException sqlex )
    {
      HDLogger.error(new HelpDeskServerException(sqlex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR));
      // SQL errors are logged and then rethrown to the caller.
      throw sqlex;
    }
    finally
    {
        if (st != null) {
            try {
              rs.close();
            } catch( Throwable e ){
              // ignore is used to close the recourse and do not hide any exception in the try
            }
            try {
              st.close();
            } catch( Throwable e ){
              // ignore is used to close the recourse and do not hide any exception in the try
            }
        }
    }
    return reaID;

  }
  /**
   * Uses con when given; with null a connection is taken from ConnectionFactory and closed
   * afterwards, so the update then runs outside any caller transaction.
   */
  private static void updateLastChangedBy(Integer ticketId, Integer userID, Connection con) throws SQLException {
    boolean closeConnection = false;
    if (con == null) {
      con = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).getConnection();
      closeConnection = true;
    }
    try (PreparedStatement stm = con.prepareStatement("Update tblBuendel SET LastChangedByID = ? WHERE BunID = ?")) {
      if (userID == null) {
        stm.setNull(1, Types.INTEGER);
      } else {
        stm.setInt(1, userID);
      }
      stm.setInt(2, ticketId);
      stm.executeUpdate();
    } finally {
      if (closeConnection) {
        con.close();
      }
    }
  }

  /**
   * Reduce email to fit into database.
   * @param in email
   * @return the same string but at maximum 1023 chars
   */
  public static String cutEmails( String in )
  {
    // Strings over 1020 characters are cut at the last ';' at or before index 1023, so no address
    // is split: 1100 characters with that ';' at index 1010 keep the first 1010. Without a ';'
    // there the cut falls at 1023.
    if( in != null && in.length() > 1020 ) {
      int last = in.lastIndexOf( ';', 1023);
      if( last == -1 ) last = 1023;
      in = in.substring( 0, last);
    }
    return in;
  }

  /**
   * @return die Einstellungen für den Client
   */
  public static Properties getClientSettings()
  {
    // The currency pattern is built once from the default locale's language and country plus a
    // formatted sample amount, for example "enUS$1,223.33" for en_US.
    if (currencyPattern==null)
    {
        double doub = 1223.33;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        currencyPattern = Locale.getDefault().getLanguage() +
                          Locale.getDefault().getCountry()+
                          format.format( doub);
    }
    Properties props = new Properties();
    // License data goes in first; later setProperty calls overwrite any key with the same name.
    HdLicenseObserver.addLicenseData( props, null);
    props.setProperty( "SMS", isSMSavailable ? "true" : "false");
    String mailhost = MAIL_HOST.get();
    props.setProperty( "SMTP", mailhost == null ? EMPTY_STR : mailhost);
    TicketIdDefList defList = TICKET_ID_DEF_LIST.get();
    // The first ticket ID definition is sent, or the literal TicketID when the list is empty.
    props.setProperty( "TicketID", defList.size() == 0 ? "TicketID" : defList.get(0));
    props.setProperty( "Bestand", GERAETE_VERERBUNG.get().toString());
    props.setProperty( "JTAPI", jtapiObs != null ? "true" : "false");
    // Tells the client whether a trigger is registered under number 4.
    props.setProperty( "NEW_TICKET_TRIGGER", TriggerHandler.getTrigger( 4) != null ? "true" : "false");
    props.setProperty( "clientstartoption", CLIENT_START_OPTION.get().toString());
    props.setProperty( "CurrentVersion", "21.10.280");
    props.setProperty( "LoopCount", String.valueOf(TIMER_COUNTER));
    // DBaccess is present only when the help desk connection is invalid; otherwise clients see no
    // such key.
    if( !ServerUtilities.isDatabaseConnectionValid() ){
      props.setProperty( "DBaccess", "notAvailable");
    }
    props.setProperty( "EskalationWerte", MetaController.getEscalationStates() );
    props.setProperty( "DBtyp", String.valueOf( HD_db_Typ) );
    props.setProperty( "curPattern", currencyPattern);
    
    
    for( ConfigValue<?> value: CONFIG_VALUES_TO_SEND_THE_CLIENT) {
      Object str = value.get();
      if( str != null && str.toString().length() > 0) {
        props.setProperty( value.getConfigKey().getKey(), str.toString());
      }
    }
    
    // ClientMail is prefix;sender. The prefix is "1" only when "2" occurs in the order setting
    // before "1": "21" gives 1, "12" gives 2, and "2" alone gives 2 because mailboxIndex is -1.
    // The order setting must not be null.
    String order = MAIL_SENDER_ORDER.get();
    int catIndex = order.indexOf( "2");
    int mailboxIndex = order.indexOf( "1");
    String prefixNumber = catIndex >= 0 && catIndex < mailboxIndex ? "1": "2";
    String suffixAbsender = EMPTY_STR;
    // With "1" in the order, the sender is the first mail account that has a From address;
    // otherwise the non-blank default sender; without either the sender part is empty.
    if( mailboxIndex >= 0) {
      EmailAccountList mailAcc = EmailReader_Main.MAIL_ACCOUNTS.get();
      if( mailAcc.size() > 0) {
        for( EmailAccount a: mailAcc) {
          if( a.getFrom() != null) {
              suffixAbsender = a.getFrom();
              break;
          }
        }
      }
    } else {
      String defaultSender = (String) ConfigKey.MAIL_SENDER.getCurrent();
      if( defaultSender != null && !defaultSender.isBlank() ) {
        suffixAbsender = defaultSender;
      }
    }
    props.setProperty( "ClientMail", prefixNumber+";" + suffixAbsender);
    
    // Each free field becomes a property named after its enum constant with the value
    // database;query;type, a null database giving an empty first part.
    FREIFELDER.get().stream().forEach( s-> props.setProperty( s.getFreifeld().name(), (s.getDatabase() == null ? EMPTY_STR: s.getDatabase() )+";"+s.getQueryName()+";"+s.getFreifeldType()));

    props.setProperty( "license.licensee", HdLicenseObserver.getLicensee());
    props.setProperty( "UserColumns", getOldstyleUserColumsFromConfigProperty() );
    props.setProperty( "ShowBearb", CLIENT_ENDUSER_SHOWBEARBEITER.get().toString());
    return props;
  }

  /**
   * Indices in this list are what clients receive from getOldstyleUserColumsFromConfigProperty, so
   * entries may only be appended; inserting or removing one shifts the meaning of every later
   * index.
   */
  private static final List<String> COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT = new ArrayList<>();
  static {
    //order is important, the index is sent to the client
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add("ticketid");
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_ATTACHMENTS.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_SUBJECT.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_STATUS_ID.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_RESOURCE_GUID.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CATEGORY_ID.getKey());

    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_PRIORITY_ID.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CLASSIFICATION_ID.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_ITIL_ID.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_DEADLINE.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_IDENTIFIER.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_LAST_CHANGED.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_1.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_2.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_3.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_4.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_6.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_7.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_SUM_TIME.getKey());
    COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_TARGET_TIME.getKey());
  }
  
  
  /**
   * gleicht die intern gespeicherten Felder mit dem alten System ab
   * @return kommagetrennte Indizes der erlaubten Spalten
   */
  public static String getOldstyleUserColumsFromConfigProperty() {
    // Reads the configured end-user ticket fields as a JSON list of field keys and maps each to
    // its index in the list above, dropping keys that aren't there and keeping the configured
    // order; the subject key, then "ticketid", then an unknown key give "2,0".
    String json = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS);
    List<String> allowedColumns = (List<String>) new Json().fromJson(json, List.class, String.class);
    String setting = allowedColumns.stream().map( s-> COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.indexOf(s)).filter( i-> i > -1).map( Objects::toString).collect( Collectors.joining(","));
    return setting;
  }


  public static void setLoopCount(int counter)
  {
    // Sent to clients as LoopCount by getClientSettings.
    TIMER_COUNTER = counter;
  }

  public static ResultSet setAuthResultsetTyps( MultiResultSet mrs)
  {
    // Sets the Name/Value column names and types on the given result set and returns that same
    // object.
    mrs.setColumns( COLUMNS_NAME_VALUE);
    mrs.setColumnTypes( TYPEN_NAME_VALUE);
    return mrs;
  }

  public static ResultSet getTerminalConnections( int id)
  {
    ListResultSet theRS = getSingleStringResultSet();
    // The JTAPI adapter's call information for terminal id becomes a single string cell.
    return theRS.setSingleValue( jtapiObs.getCallInformation( id),true);
  }

  public static ListResultSet getSingleStringResultSet()
  {
    ListResultSet theRS = new ListResultSet();
    // Zeile einfügen
    theRS.setColumns( EIN_NAME);
    theRS.setColumnTypes( EIN_STRING);
    return theRS;
  }

  public static ResultSet getTerminalCount( int id)
  {
    ListResultSet theRS = getSingleStringResultSet();
    // Reuses the string layout and switches the type to INTEGER, so the column is still called
    // Name; -1 is returned when no adapter is set.
    theRS.setColumnTypes( EIN_INTEGER);
    if( jtapiObs != null ){
      return theRS.setSingleValue( new Integer(jtapiObs.getTerminalCount( id)), true);
    }else{
      return theRS.setSingleValue( new Integer(-1), true);
    }
  }
  

  /**
   * Liefert einen String mit einer bestimmten maximalen Länge zurück.
   */
  public static String getCutedString(String str, int maxSubjectLength)
  {
      // Null gives an empty string; longer strings keep maxSubjectLength - 3 characters plus
      // "...", so "HelloWorld!!" with 10 gives "HelloWo...". For strings that are too long the
      // limit must be at least 3.
      if( str == null ) return "";
      if (str.length() > maxSubjectLength)
      {
          return str.substring(0, maxSubjectLength -3) + "...";
      }
      return str;
  }

  
  @Deprecated //use plugin manager instead
  public static boolean isDatabaseConnectionValid() {
    // Asks the ConnectionFactory plugin whether the help desk database connection is valid.
    return ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).isHelpDeskDatabaseConnectionValid();
  }

  public static void printProperties()
  {
      // Logs every system property as key and value at debug level between two marker lines.
      HDLogger.debug( "################################## System Properties ######################################");
      Properties props = System.getProperties();
      Enumeration<?> enumera = props.keys();
      while( enumera.hasMoreElements() )
      {
          Object obj = enumera.nextElement();
          HDLogger.debug(obj + " " + props.getProperty( obj.toString() ));
      }
      HDLogger.debug( "####################################### END ##############################################");
  }

  public static OpenOrderController getOpenOrderController() {
    // On first use registers the AdminEdit_IO command with the open-orders query on the connector
    // and wraps it in the controller; later calls return the same controller until
    // setOpenOrderController replaces it.
    if(testConti==null) {
      OrderListCommandFactory inquiryCacheController = new OrderListCommandFactory("AdminEdit_IO", OpenOrderController.getListOfOpenOrdersQuery());
      getJJServer().addCommand("AdminEdit_IO", inquiryCacheController);
      testConti = new OpenOrderController(inquiryCacheController);
    }
    return testConti;
  }
  public static void setOpenOrderController( OpenOrderController testConti ) {
    ServerUtilities.testConti = testConti;
  }
  @Nonnull
  public static JJServer getJJServer() {
    // Double-checked creation under the JJServer.class lock: the port comes from KonnektorPort,
    // logging goes to System.out, and the level follows DRIVER_LOG as 3 or 1.
    if (jjserver == null) {
      synchronized(JJServer.class) {
        if (jjserver == null) {
          int konnectorPort = KonnektorPort.get();
          HDLogger.info("Konnekter port: " + konnectorPort);
          jjserver = ServerUtilities.initJJServer(konnectorPort);
          jjserver.setLogStream(System.out);
          jjserver.setLogLevel(DRIVER_LOG.get() ? 3 : 1);
        }
      }
    }
    return jjserver;
  }

  static long jjserverStart = 0;
  
  
}
