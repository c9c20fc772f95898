/*
 * Brings the help desk server up in stages: start checks the port and free disk space, and
 * checkForVeto starts a background thread that connects to the database and registers the server's
 * commands. The veto semaphore that checkForVeto returns reports progress until that work
 * completes. init retries the connection every 30 seconds until the HDS data source answers with a
 * matching release number, the singleton is replaced or the server is interrupted. Once connected,
 * plugin commands are registered, connection listeners are notified, and the command table is
 * built from tblQueries plus a fixed set of built-in commands. The shared serverInterrupted flag,
 * set by interruptExecution, makes each stage that checks it bail out; vetoFinished then starts
 * the background ticket check or adds license data, depending on which veto ended.
 */
package srv;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.ServerSQLCommandFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.utils.ClientScriptsWriter;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.ticketmanager.adapt.UpdateTicketCommandFactory;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoStatus;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.SearchIndexVetoPower;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

import srv.commands.BGAddUserCommand;
import srv.commands.BgDeleteCommand;
import srv.commands.SimpleJavaCommandFactory;
import srv.controller.OpenOrderController;

/**
 * Kümmert sich um die Initialisierung des Servers, notfalls mehrfach, falls das System beim ersten Aufruf erst
 * hochfährt. Kann sein, dass ein Dienst kurz nach dem Datenbank-Dienst startet.
 */
public class ServerInitializer implements ServerInitializerStatus, ServerPluginManagerListener, VetoPower
{

  /**
   * Veto handed out by checkForVeto; its percentage moves 10 (constructor), 30 (after start), 70
   * (commands registered) and 100, and it is completed only after a successful database init.
   */
  private final VetoSemaphore dbConnectionVeto;

  /**
   * Names that initCommands routes to SpecialSqlCommandFactory; stays null until specialCommands()
   * has run, so that call must come before initCommands.
   */
  private static Vector<String> specialCommands;

  /**
   * Lazily created singleton; init compares it with this to stop retrying once a different
   * instance has taken over.
   */
  protected static ServerInitializer instance;

  /**
   * Configured data sources; init sorts them by name and registers each one, and the entry named
   * "HDS" must exist for the connection test to pass.
   */
  private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);

  /**
   * Ein Flag, das angibt, ob der Initialisierungsvorgang gestoppt werden soll oder nicht.
   */
  protected boolean serverInterrupted;
  
  /**
   * Message source for the veto texts, such as "NoConnYet" and "ServerStopped", resolved against
   * the server's language bundle.
   */
  private I18nMessages msg=new I18nMessages( ServerUtilities.hdsLangRess.getBaseBundleName(), this);
  
  /**
   * Result of the last init run, written by the initializer thread and reported by
   * isConnectionInitialized.
   */
  private boolean isConnectionInitted;

  protected ServerInitializer()
  {
    // Until the database thread reports progress, the veto shows the "NoConnYet" message at 10
    // percent.
    dbConnectionVeto = new VetoSemaphore(msg);
    dbConnectionVeto.setStatusMessage("NoConnYet", new String[0]);
    dbConnectionVeto.setStatusPercentage(10);
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static ServerInitializer getInstance() {
    if(instance==null) {
      instance=new ServerInitializer();
    }
    return instance;
  }

  /**
   * {@inheritDoc}
   * @see com.inet.plugin.veto.VetoPower#getCurrentVeto()
   */
  @Override
  public VetoStatus getCurrentVeto()
  {
    // After an interrupt, a "server stopped" status at 0 percent is reported, whatever other
    // vetoes exist.
    if (serverInterrupted) {
      return new VetoStatus(msg.getMsg( "ServerStopped"), 0);
    }
    // Otherwise this power reports whichever veto the global manager currently holds, or null when
    // nothing is vetoed.
    VetoManager vetoManager = VetoManager.getInstance();
    if (!vetoManager.isCurrentlyVetoed()) {
      return null;
    }
    return vetoManager.getCurrentVeto();
  }

  /**
   * {@inheritDoc}
   * @see com.inet.plugin.veto.VetoPower#interruptExecution()
   */
  @Override
  public void interruptExecution()
  {
    // Locking on the JJServer class lets the flag change and the server stop happen together;
    // resetting jjserverStart to 0 makes a second interrupt skip stop().
    synchronized( JJServer.class )
    {
      serverInterrupted=true;
      if( ServerUtilities.jjserverStart > 0 )
      {
        ServerUtilities.jjserverStart = 0;
        ServerUtilities.getJJServer().stop();
      }
    }
  }

  /**
   * Führt die Initialisierung des Server durch. Wurde der Server unterbrochen, werden die Vorgänge abgebrochen.
   */
  public void start()
  {
    // Port setup and JJServer creation failures are only logged, so startup continues to the disk
    // check unless an interrupt arrived meanwhile.
    try
    {
      if (serverInterrupted) {
        return;
      }
      setPortNo();
      ServerUtilities.getJJServer(); //Starte JJServer
    }
    catch( Throwable e )
    {
      HDLogger.error( e );
    }
    if (serverInterrupted) {
      return;
    }
    HDLogger.info("TCP/IP port: "+ ServerUtilities.GUI_PORT.get()+"\n");
    dbConnectionVeto.setStatusPercentage(30);
    try
    {
      // The hard disk cache needs at least 1 GiB (1073741824 bytes): 500 MB free fails, while a
      // reported value of 0 or less skips the check and startup continues.
      long freeSpace = HardDiskExternalDataWriterFactory.freeSpace( HardDiskExternalDataWriterFactory.getDefaultDir() );
      if( freeSpace > 0 && freeSpace < 1024 * 1024 * 1024 )
      { // 1GB
        throw new IllegalStateException( "Not enough free disk space. 1GB is minimum for hard disk cache. Current free space is: " + freeSpace + " Location: " + HardDiskExternalDataWriterFactory.getDefaultDir() );
      }
    }
    catch( Throwable e )
    {
      HDLogger.error( e );
      // Any failure of the disk check, including the thrown shortage, is logged and ends the
      // server through errorExit.
      ServerUtilities.serverInterface.errorExit( 616, "Server start failed" );
    }
  }
  
  
  /**
   * Nachdem alle möglichen Vetos gelöst sind, wird der Server endlich gestartet.
   * Nach dem Suchindex-Veto werden die Lizenzdaten hinzugefügt.
   */
  public void vetoFinished(VetoType type)
  {
    // A null type triggers the background ticket check; only the search index veto type adds
    // license data, and other types are ignored.
    if(type==null) {
      startAdditionalParts();
    }
    else if(type == SearchIndexVetoPower.TYPE) {
      HdLicenseObserver.addLicenseData( new Properties(), null );
    }
  }


  /**
   * Startet weitere Teile des Servers, sobald die DB verbunden ist: prüft im Hintergrund alle offenen Tickets.
   */
  protected void startAdditionalParts() {
    // The ticket check runs on the common pool so the caller returns at once; try-with-resources
    // closes the HDS connection after checkAllOrders, and SQL errors are only logged.
    ForkJoinPool.commonPool().execute(()->{
      try ( Connection con2 = ServerUtilities.getJJServer().getConnection("HDS") ) {
        OpenOrderController ticketController = ServerUtilities.getOpenOrderController();
        ticketController.checkAllOrders( con2 );
      } catch (SQLException e) {
        HDLogger.error( e );
      }
    });
  }


  /**
   * Prüft die ConnectionFactory mit einer Verbindung und benachrichtigt danach alle Verbindungslistener.
   */
  private void notifyConnectionListeners() {
    ServerPluginManager spm=ServerPluginManager.getInstance();
    try {
      // Opening and closing one connection checks that the factory works; an SQLException is
      // logged and the listeners below are still notified.
      ConnectionFactory conFactory = (ConnectionFactory) spm.getSingleInstance( ConnectionFactory.class );
      try(Connection con=conFactory.getConnection()){
        HDLogger.debug( "initialized connection factory with valid connection" );
      }
    } catch (SQLException e) {
      HDLogger.error( e );
    }
    // Each registered ConnectionCreationListener is called in the order the plugin manager returns
    // them.
    List<ConnectionCreationListener> listeners=spm.get( ConnectionCreationListener.class );
    for(ConnectionCreationListener l: listeners) {
      l.connectionCreated();
    }
  }

  /**
   * Führt die Initialisierung der Datenbankverbindung durch.
   */
  private boolean init()
  {
    int counter = 0;
    Connection con = null;
    boolean started = false;
    // Each loop pass is one connection attempt; it returns on success, and on any failure it waits
    // 30 seconds and tries again unless the instance was replaced or interrupted.
    while (true) {
      try {
        ServerUtilities.systemOut((counter + 1) + ". Versuch eine Verbindung zur Datenbank aufzubauen.", null, "");
        DatabaseConfigInfoList dbList = DB_LIST.get();
        // Sorting by database name fixes the order in which the data sources are registered below.
        Collections.sort(dbList, new Comparator<DatabaseConfigInfo>()
        {

          @Override
          public int compare(DatabaseConfigInfo o1, DatabaseConfigInfo o2)
          {
            return o1.getDbName().compareTo(o2.getDbName());
          }
        });
        for (DatabaseConfigInfo db : dbList) {
          ServerUtilities.addAsUserDataSource(db.getDbName());
        }
        // Obtaining an HDS connection is the actual connection test; a failure here jumps to the
        // retry handling.
        con = ServerUtilities.getJJServer().getConnection("HDS"); //Connection Test
        // The HDS entry is also required in the configuration list; without it the attempt fails
        // and is retried.
        DatabaseConfigInfo hds = DB_LIST.get().get("HDS");
        if (hds == null) {
          throw new IllegalStateException("ListeningServerSocket: No HDS datasource!");
        }
        DatabaseMetaData dbmd = con.getMetaData();
        // The product name is compared in lower case: exactly "mysql" gives type 4, any name
        // starting with "oracle" gives 3, and every other product falls back to 2.
        String dbName = dbmd.getDatabaseProductName().toLowerCase();
        if (dbName.equals("mysql")) {
          ServerUtilities.setDatabaseType(4);
        }
        else if (dbName.startsWith("oracle")) {
          ServerUtilities.setDatabaseType(3);
        }
        else {
          ServerUtilities.setDatabaseType(2);
        }

        Statement st = null;
        ResultSet rs = null;
        try {
          st = con.createStatement();
          // Only the first row of tblOptionen is read, and its Release column must equal the
          // program's current release.
          rs = st.executeQuery("SELECT * FROM tblOptionen");
          rs.next();
          int release = rs.getInt("Release");
          HDLogger.debug("Release: " + release + " - " + ServerUtilities.getCurrentRelease());
          if (release != ServerUtilities.getCurrentRelease()) {
            HDLogger.error("Error database version is incompatible to program version!");
            // On a release mismatch the result set, statement and connection are closed early, and
            // the thrown exception sends the loop into another retry after 30 seconds.
            try {
              rs.close();
            } catch (Throwable t) {
            }
            try {
              st.close();
            } catch (Throwable t) {
            }
            try {
              con.close();
            } catch (Throwable t) {
            }
            throw new IllegalStateException(ServerUtilities.hdsLangRess.getString("DienstNotInitDBMsg"));
          }
          else {
            HDLogger.info("Database:         " + dbmd.getDatabaseProductName() + "  " + dbmd.getDatabaseProductVersion());
            HDLogger.info("Driver:           " + dbmd.getDriverName() + "  " + dbmd.getDriverVersion() + "\n");
            started = true;
          }
        } catch (SQLException e) {
          // SQL errors while reading the options table are logged with the connection-init error
          // code and turned into the same retryable failure as a release mismatch.
          HDLogger.error(new HelpDeskServerException(e, HelpDeskErrorCodes.SQL_CONNECTION_INIT_ERROR));
          throw new IllegalStateException( ServerUtilities.hdsLangRess.getString("DienstNotInitDBMsg"));
        } finally {
          // Close errors are swallowed here, including those raised when the statement or result
          // set was never created.
          try {
            rs.close();
          } catch (Throwable t) {
          }
          try {
            st.close();
          } catch (Throwable t) {
          }
        }

        // Reached only after the release check passed, so this always returns true.
        return started;
      }
      catch (Throwable t) {
        // The attempt counter only feeds the console messages; there is no maximum, so retries
        // continue until success or until the stop condition below holds.
        counter++;
        ServerUtilities.systemOut(counter + ". Aufbauversuch gescheitert.", new HelpDeskServerException(t, HelpDeskErrorCodes.SQL_CONNECTION_INIT_ERROR), "");
        try {
          Thread.sleep(30 * 1000);
        } catch (InterruptedException e) {
        }
        //stop the initialization
        if(instance != this || serverInterrupted) {
          return false;
        }
      }
      finally {
        // Runs after every attempt, successful or not; a close failure, including when no
        // connection was obtained, is ignored.
        try {
          con.close();
        }
        catch(Throwable t) {
        }
      }
    }
  }

  /**
   * Rebuilds the list on each call; initCommands looks up table commands in it with indexOf.
   */
  private static void specialCommands() {
    specialCommands = new Vector<>();

    specialCommands.addElement("SetBuendelStatus");
    specialCommands.addElement("AdminEdit_IS");
    specialCommands.addElement("BuendelSelektion");
    specialCommands.addElement("ChangeUser");
    specialCommands.addElement("GeraeteDelete");
    specialCommands.addElement("GeraeteUserChange");
    specialCommands.addElement("GeraeteBestandSelect");
    specialCommands.addElement("GeraeteBestandTest");
    specialCommands.addElement("ItilAllKnownProblems");

  }
  
  /**
   * Returns a new list on each call holding the names that initCommands registers with
   * UpdateTicketCommandFactory.
   */
  private static List<String> updateTicket_Commands(){
    return new ArrayList<String>() {{
      add("ChangeAction");
      add("changeRessource");
      add("ChangeUsrID");
      add("letzterBearbeiter");
      add("letzterBearbeiterIndex");
      add("SetTerminVereinbarung");
      add("SetWiedervorlage");
      add("WeitereFelder");
      add("Annotation");
    }};
  }
  
  /**
   * Reads command names and SQL text from tblQueries and picks a factory for each row; the first
   * matching branch wins, so a name must be tested against the explicit names, then the special
   * list, then the update-ticket list.
   */
  private static void initCommands(Connection con) throws Exception{
    Statement st = null;
    ResultSet rs = null;

    st = con.createStatement();
    rs = st.executeQuery("SELECT AbfrageID, Abfrage FROM tblQueries");
  
    List<String> updateTicket_Commands=updateTicket_Commands();

    while (rs.next())
    {
      String commandName = rs.getString(1);
      String query = rs.getString(2);
      // These six names get a PseudoUsernameCommandFactory wrapping the stored query.
      if (commandName.equals("AdminEdit_Daten1")) {
        ServerUtilities.getJJServer().addCommand(commandName, new PseudoUsernameCommandFactory(query));
      }
      else if (commandName.equals("BGBuendel")) {
        ServerUtilities.getJJServer().addCommand(commandName, new PseudoUsernameCommandFactory(query));
      }
      else if (commandName.equals("DispatcherData")) {
        ServerUtilities.getJJServer().addCommand(commandName, new PseudoUsernameCommandFactory(query));
      }
      else if (commandName.equals("User_ID")) {
        ServerUtilities.getJJServer().addCommand(commandName, new PseudoUsernameCommandFactory(query));
      }
      else if (commandName.equals("UserBuendel")) {
        ServerUtilities.getJJServer().addCommand(commandName, new PseudoUsernameCommandFactory(query));
      }
      else if (commandName.equals("UsersSelect")) {
        ServerUtilities.getJJServer().addCommand(commandName, new PseudoUsernameCommandFactory(query));
      }
      else if (specialCommands.indexOf(commandName) > -1)
      {
        // SetBuendelStatus registers two commands from the same query: the special SQL factory
        // under its own name and an update-ticket factory under "SetSlaveStatus".
        if (commandName.equals("SetBuendelStatus"))
        {
          ServerUtilities.getJJServer().addCommand(commandName, new SpecialSqlCommandFactory(commandName, query, false, 6));
          ServerUtilities.getJJServer().addCommand("SetSlaveStatus", new UpdateTicketCommandFactory(query));
        }
          else
            if (commandName.equals("GeraeteBestandTest"))
            {
              ServerUtilities.getJJServer().addCommand(commandName, new SpecialSqlCommandFactory(commandName, query, false, 0, true));
            }
            else if (commandName.equals("BuendelSelektion"))
            {
              ServerUtilities.getJJServer().addCommand(commandName, new SpecialSqlCommandFactory(commandName, query, false, 0, true));
            }

          else if (commandName.equals("AdminEdit_IS"))
          {
            ServerUtilities.getJJServer().addCommand(commandName, new SpecialSqlCommandFactory(commandName, query, false, 0, true));
          }
          else {
            // The third argument comes from whether the name begins with "AdminEdit_S"; the other
            // list members land here.
            ServerUtilities.getJJServer().addCommand(commandName, new SpecialSqlCommandFactory(commandName, query, commandName.startsWith("AdminEdit_S"), 0));
          }
        }
      else if(updateTicket_Commands.contains( commandName ))
      {
        // Names in the update-ticket list wrap their stored query in an
        // UpdateTicketCommandFactory.
        ServerUtilities.getJJServer().addCommand(commandName, new UpdateTicketCommandFactory(query));
      }
      else if(commandName.equals("QuickTicket") || commandName.equals("QuickSelect")) {
        // These two use a result-set factory built only from the name, so the stored query text is
        // not passed on.
        ServerUtilities.getJJServer().addCommand(commandName, new ResultSetCommandFactory(commandName));
      }
      else  if (commandName.equals("AdminEdit_IO") )
      {
        //nothing to do
      }
      else
      {
        // Any name matched by none of the branches above is registered directly with its SQL
        // string.
        ServerUtilities.getJJServer().addCommand(commandName, query);
      }
    }
    try {
      rs.close();
    }
    catch (Throwable t) {
    }
    try {
      st.close();
    }
    catch (Throwable t) {
    }
    // The commands from here on do not depend on tblQueries and are added after all table rows
    // have been processed.
    ServerUtilities.getJJServer().addCommand("UserSearch", new SpecialSqlCommandFactory("UserSearch", "SELECT UsrID, UsrID as UserID, Nachname, Vorname, Email, Telefon, Abteilung, Zimmer, Kostenstelle, Computername, Frei1, Frei2, Frei3, Frei4, Frei5, Frei6, GebID, BgrID, SprID, geloescht FROM tblUser WHERE %where%", false, 0, true));
    ServerUtilities.getJJServer().addCommand("Jtapi_Termial_Count", new ResultSetCommandFactory("Jtapi_Termial_Count"));
    ServerUtilities.getJJServer().addCommand("DeleteSubCategories", new SpecialSqlCommandFactory("DeleteSubCategories", "UPDATE tblBetreffs SET geloescht = 1 WHERE BetID IN (%BetIDs%)", false, 0));
    ServerUtilities.getJJServer().addCommand("cancelSearchExecution", new SpecialSqlCommandFactory("cancelSearchExecution", null, false, 1));
    ServerUtilities.getJJServer().addCommand("StatusBuendel", new TicketStateCommandFactory());
    ServerUtilities.getJJServer().addCommand("New_Order", new NewOrderCommandFactory());
    ServerUtilities.getJJServer().addCommand("ResMembership", "SELECT tblRessourcenUser.* FROM tblRessourcenUser, tblUser, tblRessourcen WHERE tblRessourcenUser.ResID = tblRessourcen.ResID AND tblRessourcenUser.UsrID = tblUser.UsrID AND tblUser.geloescht = 0");
    ServerUtilities.getJJServer().addCommand("ReaTextPrev", "SELECT ReaID, OrgBunID, AktID, was, ishtml, DisplayName, EndZeit, AttAufID, Description From tblRealisierung Where (OrgBunID = ? OR (BunID = ? AND bundleVisible > ?)) AND ReaID >= ? ORDER BY EndZeit DESC");
    ServerUtilities.getJJServer().addCommand("DeviceCount", "SELECT count(*) FROM tblGeraeteBestand");
    ServerUtilities.getJJServer().addCommand("HistorieUserBuendel", new SpecialSqlCommandFactory("HistorieUserBuendel", "SELECT tblAuftraege.AufID, tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, tblAuftraege.spezFeld, tblAuftraege.AnfReaID, tblBuendel.*, tblUser.UsrID as UsrID, tblUser.UsrID as UserID, tblUser.Nachname FROM tblAuftraege, tblBuendel, tblUser WHERE tblAuftraege.UsrID = %where% AND tblBuendel.Status > 99 AND tblBuendel.Status < 400 AND tblUser.UsrID = tblAuftraege.UsrID AND tblBuendel.BunID = tblAuftraege.BunID ORDER BY tblAuftraege.AufID DESC", false, 0, true));
    ServerUtilities.getJJServer().addCommand("EMail", new MailFactory());
    ServerUtilities.getJJServer().addCommand("SendMail", new MailSendCommandFactory());
    ServerUtilities.getJJServer().addCommand("getDeadLine", new ResultSetCommandFactory("getDeadLine"));
    ServerUtilities.getJJServer().addCommand("resetDeadline", new ResultSetCommandFactory("resetDeadline"));
    ServerUtilities.getJJServer().addCommand("getFile", new ResultSetCommandFactory("getFile"));
    ServerUtilities.getJJServer().addCommand("ImapAccounts", new ResultSetCommandFactory("ImapAccounts"));
    ServerUtilities.getJJServer().addCommand("offene", new ResultSetCommandFactory("offene"));
    ServerUtilities.getJJServer().addCommand("entbuendeln", new ResultSetCommandFactory("entbuendeln"));
    ServerUtilities.getJJServer().addCommand("controller", new ResultSetCommandFactory("controller"));
    ServerUtilities.getJJServer().addCommand("InstanceClose", new ResultSetCommandFactory("InstanceClose"));
    ServerUtilities.getJJServer().addCommand("UserTest", new ResultSetCommandFactory("UserTest"));
    ServerUtilities.getJJServer().addCommand("WorkflowAnwenden", new ResultSetCommandFactory("WorkflowAnwenden"));
    ServerUtilities.getJJServer().addCommand("ITIL_EXEC", new ItilCommandFactory());
    ServerUtilities.getJJServer().addCommand("TextbausteinShow", new AutoTextCommandFactory());
    ServerUtilities.getJJServer().addCommand("GeraeteBestandSuchen", new SpecialSqlCommandFactory("GeraeteBestandSuchen", "SELECT UserID as UsrID, UserID as UserID, tblGeraeteBestand.* FROM tblGeraeteBestand Where %Where% ORDER BY GerID", false, 0));
    ServerUtilities.getJJServer().addCommand("GeraeteBestandSuchenAttachment", new SpecialSqlCommandFactory("GeraeteBestandSuchenAttachment", "SELECT tblGeraeteBestand.UserID as UsrID, tblGeraeteBestand.UserID as UserID, tblGeraeteBestand.* FROM tblGeraeteBestand INNER JOIN tblAttachments ON tblGeraeteBestand.GerID = tblAttachments.ownerId WHERE tblAttachments.type = 2 AND %Where% ORDER BY GerID", false, 0));
    ServerUtilities.getJJServer().addCommand("Telefon", new SpecialSqlCommandFactory("Telefon", "SELECT Nachname, Vorname, Telefon, Email, Zimmer, Abteilung, Kostenstelle, GebID FROM tblUser WHERE geloescht = 0 %where% ORDER BY Nachname, Vorname, Telefon", false, 0));
    ServerUtilities.getJJServer().addCommand("UserFilter", new SpecialSqlCommandFactory("UserFilter", "", false, 1));
    String commandName="MetaTreeSearch";
    // MetaTreeSearch passes its own name as the query text argument.
    ServerUtilities.getJJServer().addCommand(commandName, new SpecialSqlCommandFactory(commandName, commandName, true, 0));
    ServerUtilities.getJJServer().addCommand("MetaUpdateCommand", new DatabaseCommandFactory(1));
    ServerUtilities.getJJServer().addCommand("MetaSelectCommand", new DatabaseCommandFactory(2));
    ServerUtilities.getJJServer().addCommand("MetaDeleteCommand", new DatabaseCommandFactory(3));
    ServerUtilities.getJJServer().addCommand("CHECK_TICKET_ACCESS", new AktualisierungCommandFactory(4));
    ServerUtilities.getJJServer().addCommand("setOffene", new AktualisierungCommandFactory(1));
    ServerUtilities.getJJServer().addCommand("changePrioSettings", new AktualisierungCommandFactory(2));
    ServerUtilities.getJJServer().addCommand("anfrageChanges", new AktualisierungCommandFactory(7));
    ServerUtilities.getJJServer().addCommand("UserBuendelSearch", new UserSearchCommandFactory(true));
    ServerUtilities.getJJServer().addCommand("BGBuendelSearch", new UserSearchCommandFactory(true));
    ServerUtilities.getJJServer().addCommand("UserSearchData", new UserSearchFetchCommandFactory());
    ServerUtilities.getJJServer().addCommand("WorkflowAdd", new WorkflowAddOrderCommandFactory());
    ServerUtilities.getJJServer().addCommand("FetchUsers", new ServerConnectsFactory());
    ServerUtilities.getJJServer().addCommand("MultiMessage", new ServerConnectsFactory());
    ServerUtilities.getJJServer().addCommand("ExecuteNewTrigger", new NewTicketModificationCommandFactory());
    // The next two commands differ only in the timestamp function of the database dialect chosen
    // during init.
    ServerUtilities.getJJServer().addCommand("ChangeReaTime", new ChangeReaTimeCommandFactory());

    // 3 = Oracle, 4 = MySQL, sonst GETDATE()
    if (ServerUtilities.HD_db_Typ == 3) {
      ServerUtilities.getJJServer().addCommand("NewStepAdded", "UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = SYSDATE, Indiziert = ?, Status = ? WHERE BunID = ?");
      ServerUtilities.getJJServer().addCommand("SetStatusAndTime", "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = SYSDATE WHERE tblBuendel.BunID = ?");
    }
     else
       if (ServerUtilities.HD_db_Typ == 4) {
        ServerUtilities.getJJServer().addCommand("NewStepAdded", "UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = CURRENT_TIMESTAMP(), Indiziert = ?, Status = ? WHERE BunID = ?");
        ServerUtilities.getJJServer().addCommand("SetStatusAndTime", "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = CURRENT_TIMESTAMP() WHERE tblBuendel.BunID = ?");
      }
        else {
          ServerUtilities.getJJServer().addCommand("NewStepAdded", "UPDATE tblBuendel SET Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = GETDATE(), Indiziert = ?, Status = ? WHERE BunID = ?");
          ServerUtilities.getJJServer().addCommand("SetStatusAndTime", "UPDATE tblBuendel SET Status = ?, BearbeitungsDatum = GETDATE() WHERE tblBuendel.BunID = ?");
        }
    // The factories build a fresh command object through the supplier on each use.
    ServerUtilities.getJJServer().addCommand("BGAddUser", SimpleJavaCommandFactory.of(() -> new BGAddUserCommand()));
    ServerUtilities.getJJServer().addCommand("BgDelete", SimpleJavaCommandFactory.of(() -> new BgDeleteCommand()));
  }
  
  /**
   * Each plugin-supplied SQL factory is registered under its own command name through a delegating
   * adapter; a null list from the plugin manager registers nothing.
   */
  private void initPluginCommands() {
    ServerPluginManager spm=ServerPluginManager.getInstance();
    List<ServerSQLCommandFactory> list=spm.get( ServerSQLCommandFactory.class );
    if(list!=null) {
      for(ServerSQLCommandFactory factory: list) {
        ServerUtilities.getJJServer().addCommand( factory.getCommandName(), new JavaCommandFactoryDelegator(factory) );
      }
    }
  }
  
  private void setPortNo() {
    int listenerPort = ServerUtilities.GUI_PORT.get();
    // The port is written into the client scripts only outside recovery mode; the port value is
    // read in both cases.
    if( !ConfigurationManager.isRecoveryMode() )
    {
      ClientScriptsWriter.setClientPorts( String.valueOf( listenerPort ) );
    }
  }

  /**
   * Delegates to the KonnektorPort configuration value.
   */
  @Override
  public int getKonnektorPort()
  {
    return KonnektorPort.get();
  }
  
  /**
   * Startet die Initialisierung der Datenbankverbindung und der Kommandos in einem eigenen Thread und liefert
   * das Veto, das nach erfolgreicher Initialisierung abgeschlossen wird.
   */
  public VetoSemaphore checkForVeto()
  {
    // After an interrupt no thread is started and null is returned instead of the semaphore.
    if(serverInterrupted) {
      return null;
    }
    
    // The caller gets the semaphore at once, while this thread does the blocking work; if init
    // returns false or an interrupt arrives, the veto is never completed.
    new Thread(()->{
      this.isConnectionInitted=init();
      if(serverInterrupted) {
        return;
      }
      // Order matters: plugin commands and listeners come first, and specialCommands() must run
      // before initCommands, which reads that list.
      if(isConnectionInitted) {
        initPluginCommands();
        notifyConnectionListeners();
        specialCommands();
        try
        {
          // A failure while building the table commands is only logged; the veto still jumps to
          // 100 percent and completes.
          Connection con = ServerUtilities.getJJServer().getConnection("HDS");
          initCommands(con);
          dbConnectionVeto.setStatusPercentage(70);
        }catch(Throwable e) {
          HDLogger.error( e );
        }

        dbConnectionVeto.setStatusPercentage(100);
        dbConnectionVeto.complete( null );
      }
    }, "HelpDesk Server Initializer").start();
    
    // Returns the same semaphore instance on every call.
    return dbConnectionVeto;
  }

  /**
   * Identifies this veto power as the help desk server start veto.
   */
  @Nonnull
  public VetoType getType()
  {
    return HelpdeskServerPlugin.HD_SERVER_START;
  }

  /**
   * Nur wenn der Init erfolgreich war, gibt man hier true zurück.
   */
  public boolean isConnectionInitialized()
  {
    // False until the initializer thread has finished a successful init; it stays false after a
    // failed or interrupted run.
    return isConnectionInitted;
  }

    
}
