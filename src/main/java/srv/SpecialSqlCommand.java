/*
 * Runs client-supplied SQL against a JDBC connection, either directly or after a full-text search
 * whose hit IDs are stored and then joined by the query through a search ID parameter. Callers set
 * parameters first: positional ints via setInt, one string via setString, and named values via
 * setObject that fill %NAME% placeholders in the query text. Search commands pass through a static
 * LockController that caps concurrent searches and makes extra callers wait on their own monitor.
 * Running searchers are kept in a static map by search ID so a later search with the same ID, or a
 * cancel command, can stop the earlier one. The SetBuendelStatus update goes through the ticket
 * manager, updates subtickets and sends automatic mails.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.ticketmanager.adapt.NoUpdateResultSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.jj.srv.JavaCommand;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragWithReferences;
import srv.controller.ticket.AuftragsReferenz;
import srv.mail.AutoMailSender;

/**
 * Class handling SQL requests from the client:
 * makes searches or simple SQL requests.
 */
public class SpecialSqlCommand extends JavaCommand
{
  /**
   * Longest time in milliseconds that a search request waits in executeQuery for a free search
   * slot before failing with an SQLException.
   */
  private static final int CLIENT_TIMEOUT = 25000;

  /**
   * Per-element ORDER BY terms for the tree query, indexed by element type minus one; NVL gives
   * null names a blank so they sort together. The last slot starts empty and buildTreeQuery fills
   * it once with the user view field.
   */
  private static String[] sortOrderOra = {"NVL(tblRessourcen.ResBezeichnung,' ')", "tblPrioritaeten.PriID DESC",
      "NVL(tblKlasse.KlassenName,' ')", "tblAuftraege.BetID", "NVL(tblGebaeude.GebBezeichnung,' ')",
      "NVL(tblBenutzerGruppe.GroupName,' ')", "tblItil.masterTyp, NVL(tblItil.ItilBezeichnung,' ')",
      ""};

  private static String[] sortOrderMS = {"tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriID DESC", "tblKlasse.KlassenName",
      "tblAuftraege.BetID", "tblGebaeude.GebBezeichnung", "tblBenutzerGruppe.GroupName",
      "tblItil.masterTyp, tblItil.ItilBezeichnung", ""};

  private static String[] sortOrderMysql = {"tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriID DESC", "tblKlasse.KlassenName",
      "tblAuftraege.BetID", "tblGebaeude.GebBezeichnung", "tblBenutzerGruppe.GroupName",
      "tblItil.masterTyp, tblItil.ItilBezeichnung", ""};


  /**
   * Name column selected and grouped for each element type, same indexing as the sort arrays; slot
   * 7 is filled lazily in buildTreeQuery.
   */
  private static String[] colNamesBez = {"tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriBezeichnung",
      "tblKlasse.KlassenName", "tblAuftraege.BetID", "tblGebaeude.GebBezeichnung", "tblBenutzerGruppe.GroupName",
      "tblItil.ItilBezeichnung", ""};

  /**
   * Extra ID sort key appended after each name sort term so equal names still order stably;
   * priority and BetID need none because their sort term is already that ID.
   */
  private static final String[] SORT_ORDER_ID = {", tblRessourcen.ResID", "", ", tblKlasse.KlaID", "", ", tblGebaeude.GebID",
      ", tblBenutzerGruppe.BgrID", ", tblItil.ItiID", ""};

  /**
   * ID column selected as pID or sID for each element type; the user element has no ID column
   * here, so it selects the constant 0.
   */
  private static final String[] COL_NAMES_ID = {"tblRessourcen.ResID", "tblPrioritaeten.PriID", "tblKlasse.KlaID",
      "tblAuftraege.BetID", "tblGebaeude.GebID", "tblBenutzerGruppe.BgrID", "tblItil.ItiID", "0"};

  /**
   * GROUP BY additions so the ID columns selected next to each name are valid grouping columns;
   * for ITIL the masterTyp column selected by MITTE_ITIL is grouped too.
   */
  private static final String[] COL_NAMES_ID_GROUP = {", tblRessourcen.ResID", ", tblPrioritaeten.PriID", ", tblKlasse.KlaID", "",
      ", tblGebaeude.GebID", ", tblBenutzerGruppe.BgrID", ", tblItil.masterTyp, tblItil.ItiID", ""};

  private static final String PREFIX = "SELECT DISTINCT ";

  private static final String PRIM_BEZEICHNUNG = " as p, ";
  private static final String SEQU_BEZEICHNUNG = " as s, ";
  private static final String PRIM_ID = " as pID, ";
  private static final String MITTE_ITIL = " as sID, count(*) as anzahl, tblItil.masterTyp FROM tblBuendel, tblSearchresult";
  private static final String MITTE_OHNE_ITIL = " as sID, count(*) as anzahl FROM tblBuendel, tblSearchresult";
  /**
   * Shared WHERE start of every tree query; its one placeholder is bound to the search ID that
   * performSearchAndStoreResult returns, and only rows with nonzero tblAuftraege.Master are
   * counted.
   */
  private static final String START_WHERE = " WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND "
      + " tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0";

  /**
   * Positions in intParams for the SetBuendelStatus update, so that command needs at least six int
   * parameters.
   */
  private final static int SET_STATUS_PROCESS_FLAG_POSITION = 0;

  private final static int SET_STATUS_STATUS_POSITION = 1;

  private final static int SET_STATUS_BUNID_POSITION = 2;

  private final static int SET_STATUS_MAILING_FLAG_POSITION = 3;

  private final static int SET_STATUS_PROCESSOR_USRID_POSITION = 4;

  private final static int SET_CURRENT_USRID_POSITION = 5;

  /**
   * When true, executeQuery always wraps its result in a UserNameMappingResultSet on the UserID
   * column, even if the query text lacks " as UserID".
   */
  private final boolean pseudoUsername;

  private Statement st = null;

  private PreparedStatement pst = null;

  private Connection con = null;

  private int rsTyp;

  private int rsConc;

  private int maxRows = 0;

  private String sqlQuery;

  private String name;

  private boolean isSearchCmd;

  /**
   * Named parameter names, stored upper case, with the value at the same index in parValue; both
   * lists exist only when the command was built with no int parameters.
   */
  private ArrayList<String> parName = null;

  private ArrayList<Object> parValue;

  /**
   * Positional int parameters set through setInt; present only when intParamCount was positive.
   */
  private int[] intParams = null;

  /**
   * The last value passed to setString, used as the extra argument for the automatic mails in
   * executeUpdate.
   */
  private String param;

  /**
   * User UUIDs collected by getQuery from a username LIKE filter, bound in order to the ? markers
   * it writes into the query.
   */
  private final List<String> queryUserUUIDs = new ArrayList<>();

  /**
   * Set by LockController just before it notifies this command, so executeQuery can tell a real
   * wake-up from the wait timing out.
   */
  private boolean notifiedByController;

  /**
   * Shared by all commands: maps a search ID to its running searcher so a new search or a cancel
   * with the same ID can stop the old one.
   */
  private static TypespecificIntMap<Searcher> searches = new TypespecificIntMap<>();

  private static LockController controller = new LockController();

  /**
   * Chooses the parameter style from intParamCount: above zero gives an int array of that size and
   * no named parameters, otherwise the named lists. An rsType of -1 makes statements use the
   * driver's default result set type and concurrency.
   */
  public SpecialSqlCommand(Connection con, String commandName, String query, int rsType, int rsConcur, boolean isSearch,
                           int intParamCount, boolean pseudoUsername )
  {
    this.pseudoUsername = pseudoUsername;
    this.con = con;
    this.sqlQuery = query;
    this.rsTyp = rsType;
    this.rsConc = rsConcur;
    this.isSearchCmd = isSearch;
    this.name = commandName;
    if( intParamCount > 0 )
      intParams = new int[intParamCount];
    else
    {
      parName = new ArrayList<>();
      parValue = new ArrayList<>();
    }
  }

  public SpecialSqlCommand( Connection con, String commandName, String query, boolean isSearch, int intParamCount )
  {
    this( con, commandName, query, -1, 0, isSearch, intParamCount, false );
  }

  public SpecialSqlCommand( Connection con, String commandName, String query, boolean isSearch, int intParamCount,
                            boolean pseudoUsername )
  {
    this( con, commandName, query, -1, 0, isSearch, intParamCount, pseudoUsername );
  }

  @Override
  public void setInt( int intIndex, int x )
  {
    // Indexes are one-based like JDBC, so index 1 writes intParams[0]; an index beyond
    // intParamCount throws ArrayIndexOutOfBoundsException.
    intParams[intIndex - 1] = x;
  }

  @Override
  public void setString( int objectIndex, String value )
      throws SQLException
  {
    // The index is ignored; each call replaces the single stored string.
    param = value;
  }

  @Override
  public void setObject( String paramName, Object value )
      throws SQLException
  {
    int searchInt;
    // Names match case-insensitively; setting a name again overwrites its value in place, so the
    // list keeps the order of first use.
    if( (searchInt = parName.indexOf(paramName.toUpperCase())) > -1 )
    {
      parValue.set( searchInt, value );
    }
    else
    {
      parName.add( paramName.toUpperCase() );
      parValue.add( value );
    }

  }

  @Override
  public void setMaxRows( int maxRs )
  {
    maxRows = maxRs;
  }

  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public ResultSet executeQuery()
      throws SQLException
  {
    ResultSet rs = null;
    long start = System.currentTimeMillis();
    if( isSearchCmd )
    { // we have to make a search first
      try
      {
        // The monitor of this command is held during the check and wait, as Object.wait requires.
        // mustLock always adds this command to the lock list, even when it returns false, so the
        // finally block below must remove it whatever happens.
        synchronized( this )
        {
          if ( controller.mustLock( this ) ) { // too many concurrent searches, wait until the controller wakes us up
            try
            {
              HDLogger.warn( "Searcher busy, max concurrent searchers: " + LockController.MAX_THREADS + ", search requests active: " + controller.locks.size() + " (increase max memory for server to allow more concurrent search requests) " );
              wait( CLIENT_TIMEOUT );
              if (!notifiedByController) {
                HDLogger.warn( "Searcher request interrupted, server is busy"  );
                throw new SQLException( "Searcher is busy, please try again later." );
              } ;
            }
            catch( InterruptedException e )
            {
              throw new SQLException( e );
            }
          }
        }
        // The search fills the stored result table and returns the search ID that the prepared
        // query then reads as its first parameter.
        int i = performSearchAndStoreResult();
        // MetaTreeSearch replaces the query text with a generated grouping query; it needs an
        // Integer named parameter TYP.
        if ( sqlQuery.equals("MetaTreeSearch") ) {
          // build the new SQL string for processing the search
          sqlQuery = buildTreeQuery( (Integer)parValue.get(parName.indexOf("TYP")) );
        }

        // get result with the stored IDs
        if( rsTyp != -1 )
          pst = con.prepareStatement( sqlQuery, rsTyp, rsConc );
        else
          pst = con.prepareStatement( sqlQuery );
        pst.setQueryTimeout( getQueryTimeout() );
        if( maxRows > 0 ) {
          pst.setMaxRows( maxRows );
        }
        pst.setInt( 1, i );
		  try
		  {
			  rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> pst.executeQuery() );
		  }
		  catch( SQLException sqex )
		  {
			  HDLogger.warn(sqex);
			  throw sqex;
		  }
      }
      finally
      {
        controller.searchEnded( this );
      }
    }
    else
    { // no search
      try
      {
        if( rsTyp != -1 )
          st = con.createStatement( rsTyp, rsConc );
        else
          st = con.createStatement();
        st.setQueryTimeout( getQueryTimeout() );
        if( name.equals( "UserFilter" ) )
        {
          // intParams[0] is a row limit, and its sign picks the query: 50 lists the 50 highest
          // non-deleted user IDs above 1, while -50 runs the second query and also returns at most
          // 50 rows.
          int searchCount = intParams[0];
          boolean isLastSearch = true;
          // a negative count selects the users without open tickets
          if( searchCount < 0 )
          {
            isLastSearch = false;
            searchCount *= -1;
          }
          if( isLastSearch )
            sqlQuery = "SELECT UsrID FROM tblUser WHERE geloescht = 0 AND " + "UsrID > 1 ORDER BY UsrID DESC";
          else
            sqlQuery = "SELECT UsrID FROM" + "((SELECT tblUser.UsrID, 0 AS Expr" + " FROM tblUser" + " WHERE tblUser.geloescht = 0 "
                + "AND tblUser.UsrID NOT IN" + " (SELECT UsrID FROM tblAuftraege))" + "UNION ALL"
                + " (SELECT tblUser.UsrID, MIN(tblAuftraege.AufID)" + " AS Expr" + " FROM tblAuftraege INNER JOIN tblUser ON "
                + "tblAuftraege.UsrID = tblUser.UsrID"
                + " WHERE tblUser.geloescht = 0 GROUP BY tblUser.UsrID))tbl WHERE tbl.UsrID" + " NOT IN" + " ((SELECT tblAuftraege.UsrID"
                + " FROM tblAuftraege INNER JOIN tblBuendel ON "
                + "tblAuftraege.BunID = tblBuendel.BunID" + " WHERE tblBuendel.Status > - 1 AND tblBuendel.Status < 300)"
                + " UNION ALL (SELECT tblUser.UsrID FROM tblUser INNER JOIN tblRessourcenUser ON "
                + "tblUser.UsrID = tblRessourcenUser.UsrID INNER JOIN tblRessourcen ON" + " tblRessourcenUser.ResID = "
                + "tblRessourcen.ResID WHERE tblRessourcen.geloescht = 0))" + " GROUP BY tbl.UsrID ORDER BY MIN(tbl.Expr)";
          st.setMaxRows( searchCount );
		    final String finalSQLQuery = sqlQuery;
		    rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> st.executeQuery(finalSQLQuery) );
        }
        else
        {
          if( maxRows > 0 )
            st.setMaxRows( maxRows );
          // getQuery fills the %NAME% placeholders and may turn a username LIKE value into ?
          // markers, which decides between the plain statement and a prepared one below.
          sqlQuery = getQuery();
			  final String finalSQLQuery = sqlQuery;
          if( queryUserUUIDs.isEmpty() )
            rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> st.executeQuery(finalSQLQuery) );
          else
          { // the ids of the users that the user name filter matched are parameters of the query
            // The prepared statement takes over the type, concurrency, timeout and row limit
            // already set on the plain statement.
            pst = con.prepareStatement( finalSQLQuery, st.getResultSetType(), st.getResultSetConcurrency() );
            pst.setQueryTimeout( st.getQueryTimeout() );
            pst.setMaxRows( st.getMaxRows() );
            for( int i = 0; i < queryUserUUIDs.size(); i++ )
              pst.setString( i + 1, queryUserUUIDs.get( i ) );
            rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> pst.executeQuery() );
          }
        }
        HDLogger.debug( sqlQuery );
      }
      catch( SQLException sqex )
      {
        HDLogger.warn(sqex);
        throw sqex;
      }
    }
    // Slow commands are logged with their named parameters; the null check is needed because
    // int-parameter commands have no named lists.
    if ( System.currentTimeMillis() - start > 1000 ) { // warn when longer then 1 seconds
        StringBuilder buf = new StringBuilder( "Execution: " );
        buf.append( name ).append( " duration: " ).append( System.currentTimeMillis() - start ).append( "ms" );
        if ( parName != null ) {
          for ( int i = 0 ; i < parName.size() ; i++ ) {
            buf.append( "\n   " ).append( parName.get( i ) ).append( "-" ).append( parValue.get( i ) );
          }
        }
        HDLogger.warn( buf.toString() );;
    }
    // The && binds before ||, so either the query contains " as UserID" or pseudoUsername is set.
    // Every result set is wrapped in NoUpdateResultSet.
    if ( sqlQuery != null && sqlQuery.contains( " as UserID" ) || this.pseudoUsername) {
      return new NoUpdateResultSet(new UserNameMappingResultSet( rs, "UserID" ));
    }
    return new NoUpdateResultSet(rs );

  }

  /**
   * Starts the full-text search for this command and returns the search ID whose hits the query
   * will join. PARAM1 holds "searchID;rest"; without SEARCHIN the last character of the rest is
   * the search column, so "12;printer3" gives ID 12, column 3 and text "printer". With SEARCHIN
   * "3", "12;printer3" keeps "printer3" as the text. An ID with no ';' searches with column -1 and
   * null text.
   */
  private int performSearchAndStoreResult()
      throws SQLException
  {
    Searcher searcher = getSearcher();
    String where = (String)parValue.get( parName.indexOf( "WHERE" ) );
    String idString = (String)parValue.get( parName.indexOf( "PARAM1" ) );
    int columnIndex;
    String searchIn = null;
    if ( (columnIndex = parName.indexOf( "SEARCHIN" )) >= 0 ) { // found searchIn
      searchIn = (String)parValue.get( columnIndex );
    }
    int position = idString.indexOf( ';' );
    if( where == null || where.length() == 0 )
      throw new SQLException( "Empty Parameter" );

    int searchID;
    // A WHERE value starting with YYY starts an ITIL problem search: "12;M5" gives search ID 12
    // and master ID "M5", and the three-character prefix is removed from the WHERE text.
    if( where.startsWith( "YYY" ) )
    {
      searchID = Integer.parseInt( idString.substring( 0, position ) );
      registerSearch( searchID, searcher );

      String masterID = idString.substring( position + 1 );
      searchID = searcher.prepareItilProblemSearch( con, searchID, masterID, where.substring( 3 ) );
    }
    else
    {
      int wo = -1;
      String searchQuery = null;
      if( position == -1 )
        searchID = Integer.parseInt( idString );
      else
      {
        searchID = Integer.parseInt( idString.substring( 0, position ) );
        if ( searchIn != null ) {
          wo = Integer.parseInt( searchIn ); //searchID, wo, searchstring
          searchQuery = idString.substring( position + 1, idString.length() );
        } else {
          // take the last char as wo
          wo = Integer.parseInt( idString.substring( idString.length() - 1 ) );
          searchQuery = idString.substring( position + 1, idString.length() - 1 );
        }
      }
      // Registering before prepareSearch cancels any unfinished search already stored under the
      // same ID.
      registerSearch( searchID, searcher ); // map search ID to searcher
      searchID = searcher.prepareSearch( con, searchID, wo, searchQuery, where );
    }
    return searchID;
  }

  /**
   * Factory for the searcher used by each search, kept protected so a subclass can return another
   * Searcher.
   */
  protected SearcherImpl getSearcher()
  {
    return new SearcherImpl();
  }

  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public int executeUpdate()
      throws SQLException
  {
    if( name.equals("SetBuendelStatus"))
    {
      // A current user ID of zero or less runs the update in a privileged scope instead of as that
      // user.
      GUID id = intParams[SET_CURRENT_USRID_POSITION]<=0 ? null : HDUsersAndGroups.getUserAccount(intParams[SET_CURRENT_USRID_POSITION]).getID();
      try(UserAccountScope scope = id==null ? UserAccountScope.createPrivileged() : UserAccountScope.create(id)) {
        int mailType = intParams[SET_STATUS_MAILING_FLAG_POSITION];
        // Mail types 4 and 16 also send the automatic mail to each updated subticket not in a
        // workflow; other types mail only the main ticket.
        boolean sendAutoMailsForSlaveTickets = mailType == 4 || mailType == 16;
        final List<Integer> slaveTicketIDs = new ArrayList<>();
        // A process flag of -1 skips every database change, but the version, mails and resource
        // notice below still run.
        if (intParams[SET_STATUS_PROCESS_FLAG_POSITION] > -1) { // do just a main ticket update if specified
          TicketVO t = TicketManager.getReaderForSystem().getTicket(intParams[SET_STATUS_BUNID_POSITION]);

          //this wrapper must be final to refer in inner lambda function
          final int resultStatus = intParams[SET_STATUS_STATUS_POSITION];
          final int oldStatusID = t.getStatusID();
          // True when the status moves from 100 or 101 to 103, or from 103 to 100; the flag is
          // handed to the ticket manager with the update.
          final boolean onlyReadUnreadChange = (oldStatusID == 100 || oldStatusID == 101) && resultStatus == 103 ||
                  (resultStatus == 100) && oldStatusID == 103;
          TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(intParams[SET_STATUS_BUNID_POSITION], () -> {

            // An inquiry moving to a status from 100 up to but not including 300 also gets its
            // AutorisierenReaID set to -1.
            if (TicketManager.getReaderForSystem().getTicket(intParams[SET_STATUS_BUNID_POSITION]).isInquiry() && resultStatus >= 100 && resultStatus < 300) {
            //for inquiries we need to reset the acceptor too
            try (PreparedStatement autorisierenReaIdPreparer = con.prepareStatement("UPDATE tblAuftraege SET AutorisierenReaID = -1 WHERE BunID = ?")) {
              autorisierenReaIdPreparer.setInt(1, intParams[SET_STATUS_BUNID_POSITION]);
              autorisierenReaIdPreparer.execute();
            }
          }

            // The command's own query takes two parameters, the new status first and the ticket ID
            // second.
            pst = con.prepareStatement(sqlQuery);
            pst.setQueryTimeout(getQueryTimeout());
            pst.setInt(1, intParams[SET_STATUS_STATUS_POSITION]);
            pst.setInt(2, intParams[SET_STATUS_BUNID_POSITION]);
            DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
              pst.execute();
              return null;
            });

            //set the status of the subtickets too when closing a master ticket
            if (intParams[SET_STATUS_STATUS_POSITION] >= 300) {
              // Subtickets are looked up through the open order controller; only an
              // AuftragWithReferences carries subticket references.
              Auftrag ticket = ServerUtilities.getOpenOrderController().getAuftrag(intParams[SET_STATUS_BUNID_POSITION]);
              if (ticket instanceof AuftragWithReferences) {
                ArrayList<AuftragsReferenz> subOrderRefs = ((AuftragWithReferences) ticket).getSubOrderReferences();
                if (subOrderRefs != null) {
                  try {
                    pst.close(); //reusing the pst field for the subticket update
                  } catch (Throwable e) {
                    // nothing
                  }
                  // Subticket statuses are written straight to tblBuendel with the same status as
                  // the main ticket, one execute per reference.
                  pst = con.prepareStatement("UPDATE tblBuendel SET Status = ? WHERE BunID = ?"); //change status of EXISTING subtickets only
                  for (AuftragsReferenz subOrderRef : subOrderRefs) {
                    pst.setInt(1, intParams[SET_STATUS_STATUS_POSITION]);
                    pst.setInt(2, subOrderRef.getReferencedTicketId());
                    DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
                      pst.execute();
                      return null;
                    });
                    if (sendAutoMailsForSlaveTickets) {
                      // Subtickets are only collected here; their mails go out after the update
                      // completes, together with the main ticket's mail.
                      TicketVO slave = TicketManager.getReaderForSystem().getTicket(subOrderRef.getReferencedTicketId());
                      if (slave != null && !slave.isSubTicketInWorkflow()) {
                        slaveTicketIDs.add(slave.getID());
                      }
                    }
                  }
                }
              }
            }
            return null;
          }, onlyReadUnreadChange);
        }

        int ticketID = intParams[SET_STATUS_BUNID_POSITION];
        int processorID = intParams[SET_STATUS_PROCESSOR_USRID_POSITION];
        //MUST generate the new version for later use in client to synchronize his version number
        int version = OpenOrderController.getCurrentVersion();

        AutoMailSender.sendIfNeeded(ticketID, mailType, param);
        ServerUtilities.getOpenOrderController().notifyResourceIfNeeded(ticketID, mailType, processorID);
        for (int slaveID : slaveTicketIDs) {
          AutoMailSender.sendIfNeeded(slaveID, mailType, param);
        }
        // The returned value is the controller's version number rather than a count of updated
        // rows.
        return version;
      }
    }
    else
    { // no set complete
      if( rsTyp != -1 )
        st = con.createStatement( rsTyp, rsConc );
      else
        st = con.createStatement();
        st.setQueryTimeout(getQueryTimeout());
        String query = getQuery();
        // The check is case-insensitive, so any spelling of an update on these two tables is
        // refused before it runs.
        if (query.toLowerCase().contains("update tblauftraege") || query.toLowerCase().contains("update tblbuendel")) {
           throw new UnsupportedOperationException("Must add the ticketID to notify Ticketmanager"); // we have to notify ticket Manager, so the cache won't be corrupt
        }
      return  DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> st.executeUpdate(query) );
    }
  }

  @Override
  public boolean execute()
      throws SQLException
  {
    boolean success = false;
    // Only the command named cancelSearchExecution does anything: passing a null searcher to
    // registerSearch cancels the search stored under intParams[0] and drops it from the map. The
    // return value is always false.
    if( name.equals( "cancelSearchExecution" ) )
    {
      HDLogger.debug( "try to cancel search " + new Date() );
      registerSearch( intParams[0], null );
    }
    return success;
  }

  /**
   * Rebuilds the query from sqlQuery by replacing each %NAME% with the named parameter NAME,
   * matched in upper case: "WHERE %WHERE%" with WHERE set to "a = 1" gives "WHERE a = 1". A null
   * value writes nothing, a missing name throws SQLException, and a lone trailing '%' is kept as
   * text. The UUID list is cleared first so it matches only this build.
   */
  private String getQuery()
      throws SQLException
  {
    StringBuffer finalSQL = new StringBuffer();
    queryUserUUIDs.clear();
    int lastIndex = 0;
    int nextIndex = sqlQuery.indexOf( '%' );
    Object wert;
    while( nextIndex >= 0 )
    {
      finalSQL.append( sqlQuery.substring( lastIndex, nextIndex ) );
      lastIndex = nextIndex;
      nextIndex = sqlQuery.indexOf( '%', lastIndex + 1 );
      if( nextIndex >= 0 )
      {
        String teilstring = sqlQuery.substring( lastIndex + 1, nextIndex ).toUpperCase();
        if( parName.indexOf( teilstring ) < 0 )
          throw new SQLException( "Parameter " + teilstring + " not found in Query\n" + sqlQuery );
        wert = parValue.get( parName.indexOf( teilstring ) );
        if( wert instanceof String )
        {
          final String USERNAME_LIKE = "username like '";
          int usernameIndex = ((String)wert).toLowerCase().indexOf(USERNAME_LIKE);
          int percentIndex = ((String)wert).lastIndexOf("%'");
          // A string value containing "username like '" followed later by "%'" is resolved through
          // the user manager instead of by SQL. For "username like 'jo%'" the text "jo" is
          // searched, up to 10 matches; two matches give "UserUUID in (?,?)" with their UUIDs
          // queued for binding, and no match gives "1 = 0".
          if (percentIndex > usernameIndex && usernameIndex > -1) {
            String likeString = ((String)wert).substring(usernameIndex + USERNAME_LIKE.length(), percentIndex);
            SearchResult<GUID> searchResult = UserManager.getInstance().search(likeString, new ArrayList<>(), new ArrayList<>(), 10,
                    new SearchID(this.hashCode()));
            if (searchResult.getEntries().size() > 0) {
              String result = searchResult.getEntries().stream().map(sre -> "?").collect(Collectors.joining(","));
              searchResult.getEntries().forEach(sre -> queryUserUUIDs.add(sre.getId().toString()));
              wert =  "UserUUID in (" + result + ")";
            } else {
              wert = "1 = 0";
            }
          }
          finalSQL.append( wert );
        }
        else if( wert != null )
          finalSQL.append( wert.toString() );
        // Moves past the closing '%' so the next placeholder search starts after this one.
        lastIndex = nextIndex + 1;
        nextIndex = sqlQuery.indexOf( '%', lastIndex );
      }
    }
    if( lastIndex < sqlQuery.length() )
      finalSQL.append( sqlQuery.substring( lastIndex ) );
    return finalSQL.toString();
  }

  /**
   * Cancels an unfinished searcher stored under this ID and pauses 500 ms to let it stop before
   * the entry is replaced by the new searcher or removed when null is passed.
   */
  private void registerSearch( int searchID, Searcher searcher )
  {
    Searcher oldSearcher = searches.get( searchID );
    if( oldSearcher != null && !oldSearcher.isFinished() )
    {
      oldSearcher.cancelSearch();
      try
      {
        Thread.sleep( 500 ); // freetime for interrupts and so
      }
      catch( Exception e )
      {
        // just pass
      }
      HDLogger.debug( searchID + " search canceled " + new Date() );
    }
    if( searcher != null )
      searches.put( searchID, searcher );
    else
      searches.remove( searchID );
  }

  @Override
  public void close()
      throws SQLException
  {
    // Frees this command's lock slot in case executeQuery did not, then closes both statements
    // while ignoring their errors.
    controller.searchEnded( this );
    if( pst != null )
      try
      {
        pst.close();
      }
      catch( Throwable t )
      {
      }
      if( st != null )
      try
      {
        st.close();
      }
      catch( Throwable t )
      {
      }
    // remove all finished search objects from map
    int[] ids = searches.getAllKeys();
    // Drops finished searchers of every command from the shared map; unfinished ones stay so they
    // can still be cancelled.
    for( int id : ids )
    {
      Searcher searcher = searches.get( id );
      if( searcher != null && searcher.isFinished() )
        searches.remove( id );
    }
  }

  /**
   * Builds the MetaTreeSearch query that counts matching master tickets grouped by two element
   * types. typ holds both as digits, each from 1 to 8, for example 37: 3 is the first element and
   * 7 the second, so it selects tblKlasse.KlassenName as p and tblItil.ItilBezeichnung as s with
   * their IDs, uses MITTE_ITIL and joins tblKlasse and tblItil. A digit of 0 or 9 throws
   * ArrayIndexOutOfBoundsException.
   */
  private String buildTreeQuery( int typ )
  {

    // 1. Element, 2. Element type: Ressourcen, Prioritaeten, Klasse, Betrifft, Gebaeude, BenutzerGruppe, ITIL, User
    if ( colNamesBez[7].length() == 0 ) { // build it lazy
      // The user name column depends on the configured user view field and the database type, so
      // slot 7 is filled on first use; types 2 and 4 also update their own sort array because that
      // array holds the same null-safe expression.
      if  ( ServerUtilities.HD_db_Typ == 2 ) { // for ms sql, we use isnull instead of case when
         sortOrderMS[7] = colNamesBez[7] = "ISNULL(" + ServerUtilities.getOpenOrderController().getUserViewField() + ", '')";
       } else if ( ServerUtilities.HD_db_Typ == 4 ) {
         sortOrderMysql[7] = colNamesBez[7] = "COALESCE(" + ServerUtilities.getOpenOrderController().getUserViewField() + ", '')";
       } else {
         colNamesBez[7] = ServerUtilities.getOpenOrderController().getUserViewField();
         sortOrderOra[7] = "NVL(" + ServerUtilities.getOpenOrderController().getUserViewField() + ",' ')";
       }
    }
    int primTyp = typ / 10;
    int sequTyp = typ % 10;
    StringBuffer finalSQL = new StringBuffer( PREFIX );
    finalSQL.append(colNamesBez[primTyp - 1]).append(PRIM_BEZEICHNUNG).append(colNamesBez[sequTyp - 1]).append( SEQU_BEZEICHNUNG )
        .append( COL_NAMES_ID[primTyp - 1] ).append( PRIM_ID ).append( COL_NAMES_ID[sequTyp - 1] );
    finalSQL.append((primTyp != 7 && sequTyp != 7) ? MITTE_OHNE_ITIL : MITTE_ITIL);

    if( primTyp == 1 || sequTyp == 1 )
      finalSQL.append(", " + "tblRessourcen");
    if( primTyp == 2 || sequTyp == 2 )
      finalSQL.append(", " + "tblPrioritaeten");
    if( primTyp == 3 || sequTyp == 3 )
      finalSQL.append(", " + "tblKlasse");
    if( primTyp == 7 || sequTyp == 7 )
      finalSQL.append(", " + "tblItil");
    // user, Gebaeude and BenutzerGruppe need a join with User
    boolean needJoinToUser = false;
    boolean needJoinToGebaeude = false;
    boolean needJoinToBenutzerGruppe = false;
    // Building and user group are reached through tblUser, so they need the user join first. The
    // user element needs it only when the controller reports a user view field.
    if( primTyp == 5 || primTyp == 6||sequTyp == 5 || sequTyp == 6) {
      needJoinToUser=true;
      if( primTyp == 5 || sequTyp == 5 )
        needJoinToGebaeude=true;
      if( primTyp == 6 || sequTyp == 6 )
        needJoinToBenutzerGruppe=true;
    } else if (primTyp == 8 || sequTyp == 8 ) {
      if (ServerUtilities.getOpenOrderController().isUserViewField()) {
        needJoinToUser = true;
      }
    }
    finalSQL.append(", " +"tblAuftraege");
    if( needJoinToUser )
      finalSQL.append(" LEFT OUTER JOIN " + "tblUser" + " tblUser ON tblAuftraege.UsrID = tblUser.UsrID ");
    if( needJoinToGebaeude )
      finalSQL.append(" LEFT OUTER JOIN " + "tblGebaeude" + " tblGebaeude ON tblUser.GebID = tblGebaeude.GebID ");
    if( needJoinToBenutzerGruppe )
      finalSQL.append(" LEFT OUTER JOIN " + "tblBenutzerGruppe" + " tblBenutzerGruppe ON tblUser.BgrID = tblBenutzerGruppe.BgrID ");

    finalSQL.append( START_WHERE );
    if( primTyp == 1 || sequTyp == 1 )
      finalSQL.append(" AND tblAuftraege.ResID = tblRessourcen.ResID");
    if( primTyp == 2 || sequTyp == 2 )
      finalSQL.append(" AND tblAuftraege.PriID = tblPrioritaeten.PriID");
    if( primTyp == 3 || sequTyp == 3 )
      finalSQL.append(" AND tblAuftraege.KlaID = tblKlasse.KlaID");
    if( primTyp == 7 || sequTyp == 7 )
      finalSQL.append(" AND tblAuftraege.ItiID = tblItil.ItiID");

    String[] sortArray;
    // Type 3 sorts with the NVL terms, type 4 with the MySQL array, and every other type falls
    // back to the MS array.
    if( ServerUtilities.HD_db_Typ == 3 )
      sortArray = sortOrderOra;
    else if( ServerUtilities.HD_db_Typ == 4 )
      sortArray = sortOrderMysql;
    else
      sortArray = sortOrderMS;

    // For typ 37 this gives "NVL(tblKlasse.KlassenName,' '), tblKlasse.KlaID, tblItil.masterTyp,
    // NVL(tblItil.ItilBezeichnung,' '), tblItil.ItiID" on type 3.
    String strOrder = sortArray[primTyp - 1] + SORT_ORDER_ID[primTyp - 1] + ", " + sortArray[sequTyp - 1] + SORT_ORDER_ID[sequTyp - 1];
    String strGroup = colNamesBez[primTyp - 1] + COL_NAMES_ID_GROUP[primTyp - 1] + ", " + colNamesBez[sequTyp - 1]
        + COL_NAMES_ID_GROUP[sequTyp - 1];

    finalSQL.append(" GROUP BY ").append(strGroup).append(" ORDER BY ").append(strOrder);
    return finalSQL.toString();
  }

  /**
   * Counts search requests, both running and waiting, in arrival order in one list. A request
   * admitted while fewer than MAX_THREADS entries exist runs at once; later ones wait until
   * searchEnded notifies them or their wait times out.
   */
  private static class LockController
  {
    private List<SpecialSqlCommand> locks = new ArrayList<>();

    /**
     * About one search per 60 MB of maximum heap, at least 1 and at most 20: a 1 GiB heap gives
     * 1073741824 / 62914560 = 17.07, rounded to 17, while 2 GiB gives 34, capped at 20.
     */
    private final static int MAX_THREADS = (int)Math.min(20, Math.max( 1, Math.round( Runtime.getRuntime().maxMemory() / (60 * 1024 * 1024.) ) )); // around 1 thread per 60mb of max memory

    /**
     * Returns whether the caller must wait, judged by the list size before the caller is added;
     * with a limit of 17 and 17 entries, the 18th request gets true. The finally block adds the
     * caller in both cases.
     */
    public synchronized boolean mustLock( SpecialSqlCommand monitor )
    {
      try
      {
        return locks.size() >= MAX_THREADS;
      }
      finally
      {
        locks.add( monitor );
      }
    }

    /**
     * After removing the finished request, entry MAX_THREADS-1 is the oldest one past the limit:
     * with a limit of 2 and list [A, B, C, D], A ending leaves [B, C, D] and C is woken. The flag
     * is set while holding C's monitor, before notify, so C sees it after wait returns.
     */
    public synchronized void searchEnded( SpecialSqlCommand monitor ) {
      locks.remove(monitor );
      if (locks.size() >= MAX_THREADS) { // wake the last thread in queue up, he is still waiting for a lock ( the lock may come, because of some threads left the list
        monitor = locks.get(MAX_THREADS-1);
        synchronized (monitor) {
          monitor.notifiedByController = true;
          monitor.notify();
        }
      }
    }
  }
}
