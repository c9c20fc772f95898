/*
 * Offers a selection of other resource groups, such as a target for moving tickets, without
 * storing anything itself: validate and save do nothing, and getValue and convertFromString return
 * null. getOptions takes all groups, drops the edited group and its descendants, and keeps
 * resource groups only. It sorts them by the ancestor path that the inner GroupInfo builds,
 * filters them by the search term and returns one page. The first page starts with a "do not move"
 * entry and a null-valued header entry.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class OtherResourcesGroupFieldDefinition extends SelectGroupFieldDefinition<String>
{
  /**
   * Creates a new instance.
   */
  public OtherResourcesGroupFieldDefinition()
  {
    super( "resource", "otherresources", 0 );
  }

  @Override
  public String getLabel()
  {
    return null;
  }

  @Override
  public void validate( Object value ) throws ClientMessageException
  {
    // nothing to do
  }

  @Override
  public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value )
  {
    // nothing to do
  }

  @Override
  public SelectOptionResult getOptions( UserGroupInfo group, String term, int current, int paging )
  {
    Set<UserGroupInfo> allGroups = UserGroupManager.getRecoveryEnabledInstance().getAllGroups();
    // group must be non-null here and at the ID comparison below. The removeAll and removeIf calls
    // that follow modify the set returned above.
    List<UserGroupInfo> descendantGroups = UserGroupTreeUtils.findDescendantGroups( group, allGroups ).getDescendantGroups();
    List<SelectOption> ret = new ArrayList<>();
    int afterCurrent = 0;
    if( !StringFunctions.isEmpty( term ) )
    {
      term = term.toLowerCase();
    }
    // Sorting is by the full ancestor path, case-insensitive. GUIDs in the path keep groups with
    // equal names from overwriting each other.
    TreeMap<String, GroupInfo> sortedGrp = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    allGroups.removeAll( descendantGroups );
    allGroups.removeIf( ugi -> group.getID().equals( ugi.getID() ) );
    allGroups.forEach( g -> {
      if( g.getType() != HDUsersAndGroups.RESOURCE )
      {
        return;
      }
      GroupInfo gi = new GroupInfo( g );
      sortedGrp.put( gi.path, gi );
    } );
    String msgDelete = HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.otherresources.donotmovetickets" );
    boolean hasDelete = true;
    // The "do not move" entry survives only when the term is blank or is a prefix of that message.
    if( !StringFunctions.isEmpty( term ) && term.trim().length() > 0 && !msgDelete.toLowerCase().startsWith( term.toLowerCase() ) )
    {
      hasDelete = false;
    }
    boolean isDelete = current == 0 && hasDelete;
    if( isDelete )
    {
      ret.add( new SelectOption( "", msgDelete ) );
    }
    // Position 0 is reserved for the "do not move" entry, even when that entry is filtered out.
    // afterCurrent counts positions and is returned as the total.
    afterCurrent++;
    for( Map.Entry<String, GroupInfo> entry : sortedGrp.entrySet() )
    {
      GroupInfo g = entry.getValue();
      String lowerDisplayName = g.displayName;
      if( !StringFunctions.isEmpty( term ) )
      {
        lowerDisplayName = lowerDisplayName.toLowerCase();
        // Matches anywhere in the full display name, e.g. "Parent \ Child", without regard to
        // case.
        if( !lowerDisplayName.contains( term ) )
        {
          continue;
        }
      }
      if( afterCurrent == 1 && hasDelete )
      {
        // On the first page a null-valued header entry follows the "do not move" entry; its
        // position 1 is counted on every page.
        if( current == 0 )
        {
          ret.add( new SelectOption( null, HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.otherresources.moveticketsto" ) ) );
        }
        afterCurrent++;
      }
      // Only positions inside [current, current+paging) go into the page. Example: current=0,
      // paging=10 with the delete entry gives groups at positions 2 to 9, so eight groups.
      if( afterCurrent >= current && afterCurrent < (current + paging) )
      {
        ret.add( new SelectOption( g.guid.toString(), g.displayName ) );
      }
      afterCurrent++;
    }
    return new SelectOptionResult( afterCurrent, ret );
  }

  /**
   * Holds a group's display name, such as "Root \ Parent \ Child", and its sort path
   * "Root\id\Parent\id\Child\id", both built by walking up the parents.
   */
  private class GroupInfo
  {

    private String displayName = "";

    private String path = "";

    private GUID guid;

    public GroupInfo( UserGroupInfo g )
    {
      getKeyPath( g );
      this.guid = g.getID();
    }

    /**
     * Each call prepends the current group, then recurses into its parent. It stops when a group
     * is its own parent, has no parent, or its parent is not found.
     */
    private void getKeyPath( UserGroupInfo g )
    {
      if( this.displayName.length() > 0 )
      {
        this.displayName = " \\ " + this.displayName;
      }
      this.displayName = g.getDisplayName() + this.displayName;
      if( this.path.length() > 0 )
      {
        this.path = "\\" + this.path;
      }
      this.path = g.getDisplayName() + "\\" + g.getID().toString() + this.path;

      GUID parent = g.getParentID();
      // Without this check, a self-referencing group would recurse forever.
      if( g.getID().equals( parent ) )
      {
        return;
      }
      if( parent != null )
      {
        g = UserGroupManager.getRecoveryEnabledInstance().getGroup( parent );
        if( g != null )
        {
          getKeyPath( g );
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOption getValue( UserGroupInfo group )
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String convertFromString( String string )
  {
    return null;
  }

}
