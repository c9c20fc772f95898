/*
 * Implements a result set that serves as a request channel rather than holding query rows. A
 * caller writes a name into column 1 and a value into column 2 with updateString, then calls
 * updateRow. If the name matches an entry in NAMES, updateRow stores the value in the matching
 * slot of values. If the name is "cmd", the value is run as a command; "regnew" registers a user
 * from the stored Username and pwd values. The outcome is read back through getObject on columns 1
 * and 2.
 */
package srv;

import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.swing.AbstractResultSet;
import com.inet.helpdesk.core.swing.MyResultSetMetaData;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;

/** 
 * dummy class to decide if the user can login or not                
 */ 
public class MultiResultSet extends AbstractResultSet
{
  /**
   * Only used to build the metadata; set through setColumns and setColumnTypes.
   */
  private String[] columnNames;

  private int[] columnDataTypes;

  private String param1;
  private String param2;
  /**
   * answerOne never changes; answerTwo stays empty until a "regnew" command sets it to "EXISTING"
   * or "YES".
   */
  private String answerOne = "access";
  private String answerTwo = "";

  /**
   * The order matters: executeCommand reads index 0 as the hash token and index 1 as the login
   * name.
   */
  static  final String[] NAMES    = new String[] { "pwd",
                                                   "Username",
                                                   "Nachname",
                                                   "Vorname",
                                                   "Email",
                                                   "Telefon",
                                                   "Frei1",
                                                   "Frei2",
                                                   "Frei3",
                                                   "Frei4",
                                                   "Frei6" };

  private String[]      values;

  private Connection    con;

  public MultiResultSet( Connection theConn )
  {
    con = theConn;
    values = new String[ NAMES.length ];
  }

  @Override
  public Object getObject( int columnIndex ) throws SQLException
  {

    // Only columns 1 and 2 carry answers; every other index returns null.
    if( columnIndex == 1 )
    {
      return answerOne;
    }
    else if( columnIndex == 2 )
    {
      return answerTwo;
    }
    else
    {
      return null;
    }
  }

  @Override
  public void updateString( int columnIndex, String x ) throws SQLException
  {
    // Writes to any column other than 1 or 2 are ignored.
    if( columnIndex == 1 )
    {
      param1 = x;
    }
    else if( columnIndex == 2 )
    {
      param2 = x;
    }
  }

  @Override
  public void updateRow() throws SQLException
  {
    // Example: updateString(1, "Email"), updateString(2, "x"), then updateRow stores "x" in
    // values[4]; a name that is not in NAMES is silently ignored.
    if( !"cmd".equals( param1 ) )
    {
      for( int i = 0; i < NAMES.length; i++ )
      {
        if( NAMES[ i ].equals( param1 ) )
        {
          values[ i ] = param2;
          return;
        }
      }
    }
    else
    {
      // userregistration
      executeCommand( param2 );
    }
  }

  private void executeCommand( String cmd ) throws SQLException
  {
    // Any command other than "regnew" does nothing.
    if( "regnew".equals( cmd ) )
    {
      if( !LoginManager.isUserCanRegister() )
      {
        throw new SQLException( "New Users are not allowed!" );
      }
      
      Base64.Decoder decoder = Base64.getDecoder();
      // Username must hold Base64 of UTF-8 text; invalid Base64 throws an IllegalArgumentException
      // that is not wrapped, unlike the one from createUserAccount.
      String loginID = new String(decoder.decode( values[1] ), StandardCharsets.UTF_8);
      
      UserManager userManager = UserManager.getInstance();
      UserAccount account = userManager.findActiveUserAccount( "product", loginID );
      if( account != null )
      {
        // An active account under the "product" provider with that login means no account is
        // created.
        answerTwo = "EXISTING";
        HDLogger.debug( "Unsuccessful " + "register" + " for username: " + loginID );
        return;
      }
      // The pwd slot is passed on unchanged as the login settings' token.
      String hashToken = values[0];
      LoginSettings loginSettings = new LoginSettings( "product", loginID, hashToken );
      try
      {
        account = userManager.createUserAccount( UserAccountType.Standard, new MutableUserData(), loginSettings );
        answerTwo = "YES";
      }
      catch( IllegalArgumentException ex )
      {
        throw new SQLException( ex );
      }
    }
  }

  @Override
  public boolean next() throws SQLException
  {
    // next and previous always return true, so a caller's loop must not rely on them to stop.
    return true;
  }

  @Override
  public boolean previous() throws SQLException
  {
    return true;
  }

  /**
   * Schliesst alle noch nicht geschlossenen Resourcen, die in jedem Fall geschlossen werden muessen
   * 
   * @throws SQLException
   */
  @Override
  public void close() throws SQLException
  {
    // Clears the arrays, so the object is not usable after close.
    columnDataTypes = null;
    values = null;
    columnNames = null;
  }

  public void setColumns( final String[] theColumns )
  {
    this.columnNames = theColumns;
  }

  public void setColumnTypes( final int[] theColumnTypes )
  {
    this.columnDataTypes = theColumnTypes;
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    // Uses the arrays given to setColumns and setColumnTypes; they are null if those setters were
    // not called.
    return new MyResultSetMetaData( columnDataTypes, columnNames );
  }
}
