/*
 * Takes positional parameters and then either lists the connected users for a session through
 * executeQuery or delivers a message to target sessions through executeUpdate; execute is not
 * supported. Both constructors ignore their arguments, so the command holds only values given
 * through the setters. Fields keep their last values between calls.
 */
package srv;

import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Ueber dieses Kommando liest der Server die Benutzer-Sessions, welche zusaetzlich noch manipuliert werden 
 */
public class ServerConnectsCommand extends JavaCommand
{
  /**
   * Setter indexes: 1 and 2 go to setInt, and 3, 5 and 6 go to setString. Index 4 maps to no
   * field, and the setters ignore any other index.
   */
  private static final int POS_USER_SESSION = 1;
  private static final int POS_NUMERIC = 2;
  private static final int POS_USER_DISPLAY = 3;
  private static final int POS_MESSAGE = 5;
  private static final int POS_TARGET_SESSIONS = 6;
  private String messageOrginator; //user
  private String message;
  private String targetSessions;
  private int sessionNr;
  private int number;
  private long startTime=0l;

  public ServerConnectsCommand(Connection con, int rsType, int rsConcur)
  {

  }
  
  public ServerConnectsCommand(Connection con)
  {

  }

  public void setInt(int intIndex, int x)
  {
    if(intIndex==POS_USER_SESSION) sessionNr=x;
    else if(intIndex==POS_NUMERIC) number=x;
  }
  
  /**
   * The index is not checked, so every setLong call overwrites startTime.
   */
  public void setLong(int intIndex, long x)
  {
    startTime=x;
  }
  
  public void setString(int intIndex, String x)
  {
    if(intIndex==POS_USER_DISPLAY ) messageOrginator=x;
    else if(intIndex==POS_MESSAGE ) message=x;
    else if(intIndex==POS_TARGET_SESSIONS) targetSessions=x;
  }  
  
  /* (Kein Javadoc)
   * @see com.inet.jj.srv.JavaCommand#executeQuery()
   */
  public ResultSet executeQuery() throws SQLException
  {
    return(ServerUtilities.conti.getConnectedUsers(sessionNr));
  }

  /* (Kein Javadoc)
   * @see com.inet.jj.srv.JavaCommand#executeUpdate()
   */
  public int executeUpdate() throws SQLException
  {
    // Uses all six fields; strings that were never set stay null and numbers stay 0.
    return(ServerUtilities.conti.deliverMulitiMessage(messageOrginator,sessionNr,number,startTime, message, targetSessions));
  }

  /* (Kein Javadoc)
   * @see com.inet.jj.srv.JavaCommand#execute()
   */
  public boolean execute() throws SQLException
  {    
    throw new SQLException("not supported");
  }
}
