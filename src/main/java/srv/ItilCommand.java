/*
 * Carries ITIL link edits from positional JDBC-style setters to ItilLinkManager. Callers must
 * first call setInt(1, action), then setInt(2, n) to allocate n int parameters, then fill them
 * with setInt(3..n+2); setString needs that array already allocated. executeUpdate reads element 0
 * as master or slave ID and, for linking, the rest as slave IDs. For example n=3 with values 10,
 * 11, 12 links slaves {11, 12} to master 10, and setString(6, …) sets the email.
 */
package srv;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.jj.srv.JavaCommand;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * A command that adds or removes ITIL links.
 */
public class ItilCommand extends JavaCommand
{

  private static final int ADD_ITIL_LINK = 1;

  private static final int REMOVE_ITIL_LINK = 2;

  private static final int REMOVE_ALL_ITIL_LINKS = 3;

  private Connection con;

  private int[] intParams = null;

  private int aktion;

  private String person;

  private String email;

  /**
   * rsType and rsConcur are accepted but ignored.
   */
  public ItilCommand( Connection con, int rsType, int rsConcur )
  {
    this.con = con;
  }

  public ItilCommand( Connection con )
  {
    this( con, -1, 0 );
  }

  @Override
  public void setInt( int intIndex, int x )
  {
    if( intIndex == 1 )
    {
      aktion = x;
    }
    else if( intIndex == 2 )
    {
      this.intParams = new int[x];
    }
    else
    {
      // Index 3 maps to array element 0.
      intParams[intIndex - 3] = x;
    }
  }

  @Override
  public void setString( int index, String value ) throws SQLException
  {
    // The index just after the last int parameter holds the email; any other index sets person.
    if( index == this.intParams.length + 3 )
    {
      this.email = value;
    }
    else
    {
      this.person = value;
    }
  }

  @Override
  public void setObject( String paramName, Object value ) throws SQLException
  {
  }

  @Override
  public int executeUpdate() throws SQLException
  {
    ItilLinkManager itilLinkManager = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
    if( this.aktion == ADD_ITIL_LINK )
    {
      int itilMasterID = this.intParams[0];
      // A set, so repeated slave IDs are linked once.
      Set<Integer> itilSlaveIDs = new HashSet<>();
      for( int index = 1; index < this.intParams.length; index++ )
      {
        itilSlaveIDs.add( this.intParams[index] );
      }
      return itilLinkManager.linkItilSlavesToItilMaster( itilMasterID, itilSlaveIDs, this.email );
    }
    else if( this.aktion == REMOVE_ITIL_LINK )
    {
      int itilSlaveID = this.intParams[0];
      return itilLinkManager.removeLinkFromItilSlaveToItilMaster( itilSlaveID );
    }
    else if( this.aktion == REMOVE_ALL_ITIL_LINKS )
    {
      int itilMasterID = this.intParams[0];
      return itilLinkManager.removeAllLinksToItilMaster( itilMasterID );
    }
    else
    {
      // Unknown actions change nothing and report zero affected rows.
      return 0;
    }
  }

  @Override
  public boolean execute() throws SQLException
  {
    throw new SQLException( "not supported" );
  }

  @Override
  public ResultSet executeQuery() throws SQLException
  {
    throw new SQLException( "not supported" );
  }

}
