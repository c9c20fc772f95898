/*
 * Dispatches on a command name fixed at construction. executeQuery serves reads such as open
 * tickets, tree structures, files, mail accounts, terminals, deadlines, workflows, auth checks and
 * quick tickets, while execute handles unbundling, instance close and deadline reset. Parameters
 * arrive by name through setObject, or through setInt at index 1 for QuickSelect, and each branch
 * reads them by name or by position 0. Most executeQuery branches log failures and rethrow them as
 * SQLException with a fixed message.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.SwingClientQuickTicketResultSetGenerator;
import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import srv.controller.ticket.Auftrag;

public class ResultSetCommand extends JavaCommand
{
  /**
   * An unknown name makes executeQuery throw, while execute only logs it and returns true.
   */
  private String welcheDaten;
  // ArrayList<Object> wegen der Datentypen
  private ArrayList<String> parName=null;
  /**
   * Both lists stay null until the first setObject or the QuickSelect setInt, so each branch needs
   * its parameters set first.
   */
  private ArrayList<Object> parValue=null;
  private Connection con;
    
  public ResultSetCommand(String welcheDaten, Connection con)
  {
    this.welcheDaten=welcheDaten;
    this.con=con;
  }
    
  /**
   * Setting a name again replaces its value at the same position, which matters to branches that
   * read position 0.
   */
  public void setObject(String paramName, Object value) throws SQLException
  {
    if(parName==null)
    {
      parName=new ArrayList<String>();
      parValue=new ArrayList<Object>();
    }
    if(parName.indexOf(paramName)>-1)
    {
      parValue.set(parName.indexOf(paramName), value);
    }
    else
    {      
      parName.add(paramName);          
      parValue.add(value);
    }
  }
    
  /**
   * For QuickSelect only, index 1 resets both lists to hold QuiID alone, discarding earlier
   * parameters; any other index or command is ignored.
   */
  public void setInt(int paramIndex, int value) throws SQLException
  {
    if(welcheDaten.equals("QuickSelect"))
    {
      if(paramIndex==1)
      {
        parName=new ArrayList<String>();
        parValue=new ArrayList<Object>();
        parName.add("QuiID");
        parValue.add(value);
      }
    }

  }
  
  public ResultSet executeQuery() throws SQLException
  {
    if(welcheDaten.equals("offene"))
    {
      // Lookups are case-sensitive: this branch reads usrID while others read UsrID. A missing
      // name gives indexOf -1, and get(-1) throws.
      int userId=((Number)parValue.get(parName.indexOf("usrID"))).intValue();
      // The user's account scope is open while getOffene runs and is closed by try-with-resources;
      // any failure, including an unknown user, becomes the SQLException below.
      try(UserAccountScope sc = UserAccountScope.create(HDUsersAndGroups.getUserAccount(userId).getID())) {
        return(ServerUtilities.conti.getOffene(userId, ((Number)parValue.get(parName.indexOf("sessionID"))).intValue()));
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR beim Datenabgleich offen!");
      }
    }
    else      
    if(welcheDaten.equals("controller"))
    {
      try
      {
        int typ=((Number)parValue.get(parName.indexOf("typ"))).intValue();
        // typ packs two field ordinals as decimal digits. For example, typ 23 gives typ/10 = 2 and
        // typ%10 = 3, selecting Auftrag.Field ordinals 2 and 3.
        return(ServerUtilities.getOpenOrderController().getTreeStructure((String)parValue.get(parName.indexOf("ResID")),Auftrag.Field.values()[typ/10],Auftrag.Field.values()[typ%10]));
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR! Controller");
      }
    }
    else
    if(welcheDaten.equals("getFile"))
    {
      try
      {
        // Reads the first parameter set, whatever its name.
        return(ServerUtilities.getFile((String)parValue.get(0)));
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR while reading file!");
      }      
    }
    else
    if(welcheDaten.equals("ImapAccounts"))
    {
      try
      {
        return(ServerUtilities.getImapAccounts());
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR while reading Mail-Account properties!");
      }      
    }
    else      
    if(welcheDaten.equals("Jtapi_Termial_Count"))
    {
      try
      {
        return(ServerUtilities.getTerminalCount(((Number)parValue.get(0)).intValue()));
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR getTerminalCount()!");
      }      
    }
    else      
    if(welcheDaten.equals("Jtapi_Connnection"))
    {
      try
      {
        return(ServerUtilities.getTerminalConnections(((Number)parValue.get(0)).intValue()));
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR getTerminalConnections()!");
      }      
    }
    else      
    if(welcheDaten.equals("getDeadLine"))
    {
      try
      {       
        return(ServerUtilities.getDeadline((String)parValue.get(parName.indexOf("resID")), 
            (String)parValue.get(parName.indexOf("priID")),(Timestamp)parValue.get(parName.indexOf("time"))));
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR calculating Deadline!");
      }      
    }
    else      
    if(welcheDaten.equals("WorkflowAnwenden"))
    {
      try
      {
       int aufID=((Number)parValue.get(parName.indexOf("AufID"))).intValue();
       int wfID=((Number)parValue.get(parName.indexOf("WorkflowId"))).intValue();
       WorkflowResultSet rs = new WorkflowResultSet(con,
          (Number)parValue.get(parName.indexOf("UsrID")),aufID,
          ((Number)parValue.get(parName.indexOf("Linking"))).intValue(),
          (String)parValue.get(parName.indexOf("WorkflowName")),
          (String)parValue.get(parName.indexOf("InputTyp")),
          ((Number)parValue.get(parName.indexOf("ProducerID"))).intValue(),
          (String)parValue.get(parName.indexOf("ProducerDisplay")),
          (String)parValue.get(parName.indexOf("ProducerMail")));
       // Listeners hear of the start only after WorkflowResultSet was built without throwing.
       WorkflowListener.sendWorkflowStarted(aufID, wfID);
       return(rs);
      }
      catch(Exception e)
      {
        // SQLExceptions pass through unchanged and other exceptions are wrapped; because Exception
        // is caught, not Throwable, Errors propagate as they are.
        if(e instanceof SQLException) throw (SQLException)e;
        HDLogger.error(e);
        throw new SQLException("Error while executing workflow!");
      }      
    }
    else      
    if(welcheDaten.equals("UserTest"))
    {
      try
      {
        return(ServerUtilities.setAuthResultsetTyps(new MultiResultSet(con)));
      }
      catch(Throwable e)
      {
        HDLogger.error(e);
        throw new SQLException("ERROR AuthError!");
      }
    }
    else
    if(welcheDaten.equals("QuickSelect")) {
      ServerPluginManager spm = ServerPluginManager.getInstance();
      // Both quick-ticket branches need the quickticket plugin loaded and, having no catch, let
      // the generator's exceptions propagate unchanged.
      if(!spm.isPluginLoaded("quickticket"))
        throw new SQLException("QuickTicket ist nicht aktiv!");
      SwingClientQuickTicketResultSetGenerator rsGen = (SwingClientQuickTicketResultSetGenerator) spm.getSingleInstance(SwingClientQuickTicketResultSetGenerator.class);
      int quiID = ((Number)parValue.get(parName.indexOf("QuiID"))).intValue();
      return(rsGen.getQuickTicketById(quiID));
    }
    else
    if(welcheDaten.equals("QuickTicket")){      
      ServerPluginManager spm = ServerPluginManager.getInstance();
      if(!spm.isPluginLoaded("quickticket"))
        throw new SQLException("QuickTicket ist nicht aktiv!");
      SwingClientQuickTicketResultSetGenerator rsGen = (SwingClientQuickTicketResultSetGenerator) spm.getSingleInstance(SwingClientQuickTicketResultSetGenerator.class);
      return(rsGen.getAllQuickTicketsOrderedByBezeichnung());      
    }  
    else throw new SQLException("Kommando nicht erkannt:"+welcheDaten);
  }
  
  public boolean execute() throws SQLException
  {
    if(welcheDaten.equals("entbuendeln"))
    {
      String bunID=(String)parValue.get(parName.indexOf("bunID"));
      String aufIDs=(String)parValue.get(parName.indexOf("aufIDs"));
      // wer arrives as a String and is parsed here. aufIDs is comma-separated, so "12,15" becomes
      // [12, 15]; a blank or non-numeric entry makes Integer.valueOf throw NumberFormatException
      // out of execute.
      int userId=Integer.parseInt((String)parValue.get(parName.indexOf("wer")));
      try(UserAccountScope scope = UserAccountScope.create(HDUsersAndGroups.getUserAccount(userId).getID())) {
        List<Integer> slaveTicketIDs = Arrays.stream(aufIDs.split(",")).map(Integer::valueOf).collect(Collectors.toList());
        TicketManager.getManipulator().unbundleTickets(Integer.valueOf(bunID), slaveTicketIDs);
      return(true);
      }
    }
    else      
    if(welcheDaten.equals("InstanceClose"))
    {
      Number userID=(Number)parValue.get(parName.indexOf("UsrID"));
      Number session=(Number)parValue.get(parName.indexOf("hdsession"));
      // Props is optional: Properties are written only when Props is present, its bytes are
      // non-null and UsrID is set. A failed update is only logged, so instanceClose still runs.
      int pp = parName.indexOf("Props");
      if(pp>-1)
      {
        byte[] bits=(byte[])parValue.get(pp);
        if(bits!=null)
        {
          if(userID!=null)
          {
            PreparedStatement pst=null;
            try 
            {
              pst=con.prepareStatement("UPDATE tblUser SET Properties = ? WHERE  UsrID = ?");
              pst.setObject(1, bits);
              pst.setObject(2, userID);
              pst.execute();
            } 
            catch (Exception ex) 
            {
              HDLogger.error(ex);
            }
            finally
            {
              // Close errors are swallowed, including the one when prepareStatement threw and pst
              // is still null.
              try{pst.close();}catch(Throwable e){}
            }
          }
        }
      }
      // Without both user and session, control falls through and execute returns true.
      if(userID!=null && session!=null)
      {        
        return(ServerUtilities.conti.instanceClose(userID.intValue(), ((Number)parValue.get(parName.indexOf("hdsession"))).intValue()));
      }
    }
    else
    if(welcheDaten.equals("resetDeadline"))
    {
      final int ticketId = ((Number) parValue.get(0)).intValue();
      // resetDeadline runs as the callback of the backdoor call, whose boolean becomes the result;
      // the ticket id is the first parameter set.
      return TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(
          ticketId, () -> ServerUtilities.resetDeadline(ticketId));
    }
    else HDLogger.debug("ResultSetCommand Command not found: "+welcheDaten);
    return(true);
  }

  public int executeUpdate() throws SQLException {
    throw new SQLException("not supported");
  }
  
  @Override
  public Connection getConnection() throws SQLException
  {
    // The same connection passed to WorkflowResultSet, MultiResultSet and the Properties update.
    return con;
  }
  
  @Override
  public void close() throws SQLException
  {

  }

}
