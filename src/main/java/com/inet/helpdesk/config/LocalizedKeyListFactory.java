/*
 * Static helpers that produce LocalizedKey option lists, each pairing a stored key with a display
 * name, for configuration select fields. The sources are the resource groups of the user group
 * manager, SQL queries against the resource and priority tables, server values for categories, and
 * the ticket field definitions registered as plugins. Database and server errors are logged, and
 * the list gathered so far is returned instead.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Create lists of values, e.g. the list of ticket field / attribute names.
 */
public class LocalizedKeyListFactory
{
  /**
   * @return list of available resources
   */
  static List<LocalizedKey> getResources()
  {
    // The ID map lets each resource find its parents without a search.
    Set<UserGroupInfo> resources = UserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE);
    Map<GUID, UserGroupInfo> idToResource = new HashMap<>();
    resources.forEach(ugi -> idToResource.put(ugi.getID(), ugi));

    // create the tree name of the UUG
    return resources.stream().map(ugi -> {

      String displayName = ugi.getDisplayName();
      GUID parent = ugi.getParentID();
      // Walks up the parent chain to build a path: "Support" below "IT" becomes "IT/Support". Each
      // parent ID must belong to the same resource set.
      while (parent != null)
      {
        UserGroupInfo parentRes = idToResource.get(parent);
        displayName = parentRes.getDisplayName() + "/" + displayName;
        parent = parentRes.getParentID();
      }
      // The key is the numeric resource id as text; the list is sorted by the full path, ignoring
      // case.
      return new LocalizedKey(HDUsersAndGroups.getResourceId(ugi.getID()) + "", displayName);
    }).sorted((o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()))
             .collect(Collectors.toList());
  }

  /**
   * @param connectionFactory the factory for the database connection
   * @return list of resource names
   */
  static List<LocalizedKey> getResourceNames( ConnectionFactory connectionFactory )
  {
    // Key and display name are both the resource name, because this list stores names rather than
    // ids. Rows marked deleted are left out.
    List<LocalizedKey> resources = new ArrayList<>();
    try (
        Connection con = connectionFactory.getConnection();
        PreparedStatement st = con.prepareStatement(
                                                    "select ResBezeichnung from tblRessourcen WHERE geloescht = 0 ORDER BY ResBezeichnung ASC");
        ResultSet rs = st.executeQuery(); )
    {
      while( rs.next() )
      {
        String bez = rs.getString( 1 );
        resources.add( new LocalizedKey( bez, bez ) );
      }
    }
    catch( SQLException e )
    {
      // An SQLException ends the read; rows collected before it are still returned.
      HDLogger.error( e );
    }
    return resources;
  }

  /**
   * @param connectionFactory the factory for the database connection
   * @return list of priorities
   */
  static List<LocalizedKey> getPriorities( ConnectionFactory connectionFactory )
  {

    // The key is the priority id as text, listed from the highest id down.
    List<LocalizedKey> priorities = new ArrayList<>();
    try (
        Connection con = connectionFactory.getConnection();
        PreparedStatement st = con.prepareStatement(
                                                    "select PriID, PriBezeichnung from tblPrioritaeten WHERE geloescht = 0 ORDER BY PriID DESC" );
        ResultSet rs = st.executeQuery(); )
    {
      while( rs.next() )
      {
        int priID = rs.getInt( 1 );
        String bez = rs.getString( 2 );
        priorities.add( new LocalizedKey( priID + "", bez ) );
      }

    }
    catch( SQLException e )
    {
      HDLogger.error( e );
    }

    return priorities;
  }

  /**
   * @param svc the connector for the server values
   * @return list of categories
   */
  static List<LocalizedKey> getCategories( ServerValuesConnector svc )
  {
    List<LocalizedKey> result = new ArrayList<>();
    // Without a current user account the list stays empty and no server data is requested.
    if( UserManager.getRecoveryEnabledInstance().getCurrentUserAccount() == null )
    {
      return result;
    }
    try
    {
      List<Entry> categories = svc.getData( ContextType.supporter, 4, false );
      addEntriesTo( result, categories, "" );
    }
    catch( ServerDataException e )
    {
      HDLogger.error( e );
    }
    return result;
  }

  /**
   * Flattens the tree depth first, each parent before its children. The full path serves as both
   * key and label: "Printer" under "Hardware" gives "Hardware\Printer".
   */
  static void addEntriesTo( List<LocalizedKey> result, List<Entry> entries, String prefix )
  {
    for( Entry e : entries )
    {
      String displayName = prefix + e.getDisplayName();
      result.add( new LocalizedKey( displayName, displayName ) );
      addEntriesTo( result, e.getChildren(), displayName + "\\" );
    }
  }

  /**
   * 
   * @return list of ticket field and attribute names.
   */
  public static List<LocalizedKey> getTicketFieldAndAttributeNamesForEnduser()
  {
    // Only fields grouped as TICKET are taken, then sorted by display name, ignoring case.
    List<LocalizedKey> result = new ArrayList<>();
    for( TicketFieldDefinition att : ServerPluginManager.getInstance().get( TicketFieldDefinition.class ) )
    {
      if( att.getGrouping().equals( TicketFieldDefinition.FIELD_GROUPING.TICKET ) )
      {
        result.add( new LocalizedKey( att.getKey(), att.getDisplayName() ) );
      }
    }
    Collections.sort( result, new Comparator<LocalizedKey>()
    {

      @Override
      public int compare( LocalizedKey o1, LocalizedKey o2 )
      {
        return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
      }
    } );
    return result;
  }
}
