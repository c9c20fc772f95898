/*
 * Defines the ticket column for the resource field, whose value is the GUID of a resource group.
 * It supplies column icons by size, icons for resource states, sort groups labelled with the full
 * parent chain, and a comparator over display values. Its select editor lists the resource groups
 * that match a search term, together with their ancestor and descendant groups, ordered by path
 * and handed out in chunks. updateCurrentValue writes the current resource into the values map as
 * a JSON SelectOption, and updateTicketData parses that same JSON back into the ticket field, so
 * both use the same field key.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOptions;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This is a column definition for the resource field with the data type GUID. All information is taken from there.
 */
@SuppressWarnings("deprecation")
public class TicketFieldDefinitionResourceId extends AbstractTicketFieldDefinitionWithField<GUID>
{

  /**
   * This is a column definition for the resource field with the data type GUID. All information is taken from there.
   */
  public TicketFieldDefinitionResourceId()
  {
    super( Tickets.FIELD_RESOURCE_GUID, true, true );
  }

  @Override
  public URL getColumnIcon( Integer iconSize )
  {
    // Sizes up to 16 get the base image, up to 32 the @2x image and anything larger the @3x image,
    // so a size of 24 picks @2x. A null size fails when it is unboxed.
    if( iconSize <= 16 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16.png" );
    }
    else if( iconSize <= 32 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16@2x.png" );
    }
    else
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16@3x.png" );
    }
  }

  @Override
  public SelectEditDefinition getEditDefinition()
  {
    return new SelectEditDefinition()
    {
      @Override
      public boolean isAvailable( List<TicketVO> tickets )
      {
        // Users who are not supporters never get this editor, whatever tickets are selected.
        if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
        {
          return false;
        }
        // A null or empty selection, such as a ticket that is still being created, lets any
        // supporter edit. An existing selection also needs every ticket to be an inquiry and the
        // user to be a dispatcher.
        if( tickets != null && !tickets.isEmpty() )
        {
          for( TicketVO ticket : tickets )
          {
            if( !ticket.isInquiry() )
            {
              return false;
            }
          }
          return HDUsersAndGroups.isDispatcher( UserManager.getInstance().getCurrentUserAccount() );
        }
        return true;
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
      {
        // An absent or empty entry leaves the resource unchanged. Otherwise the entry is the JSON
        // of a SelectOption, as written by updateCurrentValue.
        String value = values.get( getFieldKey() );
        if( !StringFunctions.isEmpty( value ) )
        {
          SelectOption selectOption = new Json().fromJson( value, SelectOption.class );
          String valueString = selectOption.getValue();
          // An option with an empty value, which is the blank entry, clears the resource. If
          // parsing the value yields null, the field is left as it was.
          if( !StringFunctions.isEmpty( valueString ) )
          {
            GUID resourceId = GUID.valueOf( valueString );
            if( resourceId != null )
            {
              ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceId );
            }
          }
          else
          {
            ticketData.put( Tickets.FIELD_RESOURCE_GUID, null );
          }
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
      {
        // A missing ticket, a ticket without a resource, or a resource group that can no longer be
        // found all produce the blank option, with a null value and empty name and icon.
        GUID resourceId = null;
        if( ticket != null )
        {
          resourceId = ticket.getResourceID();
        }

        SelectOption option = new SelectOption( null, "", "" );

        if( resourceId != null )
        {
          UserGroupInfo groupInfo = UserGroupManager.getInstance().getGroup( resourceId );

          if( groupInfo != null )
          {
            option = new SelectOption( resourceId.toString(), groupInfo.getDisplayName(),
                                       HDUsersAndGroups.getResourceIconKey( groupInfo ) );
          }
        }
        values.put( getFieldKey(), new Json().toJson( option ) );
      }

      @Override
      public String getFieldKey()
      {
        return TicketFieldDefinitionResourceId.this.getKey();
      }

      @Override
      public String getDisplayName()
      {
        return TicketFieldDefinitionResourceId.this.getDisplayName();
      }

      @Override
      public SelectOptions getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize, int currentSize )
      {
        List<SelectOption> list = new ArrayList<>();
        // The blank entry for no resource is offered only when no selected ticket is dispatched. A
        // null or empty selection always gets it.
        boolean noneAuthorized = true;
        if( tickets != null && !tickets.isEmpty() )
        {
          for( TicketVO ticket : tickets )
          {
            if( ticket.isDispatched() )
            {
              noneAuthorized = false;
              break;
            }
          }
        }
        if( noneAuthorized )
        {
          list.add( new SelectOption( null, "", "" ) );
        }

        // The search ID contains the term, so each term has its own ID, and both searches below
        // share it.
        SearchID searchID = new SearchID( "recource_getSelectOptions_" + searchTerm );
        List<SearchExpression> boostingExpressions = new ArrayList<>();
        List<SearchExpression> additionalExpressions = new ArrayList<>();

        UserGroupManager manager = UserGroupManager.getInstance();

        additionalExpressions.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals, HDUsersAndGroups.RESOURCE.getName() ) );

        // The query has the form groupname-tag display name, a colon and the term, for example tag
        // plus ":net". It is limited to resource-type groups and capped at 500 hits.
        SearchResult<GUID> searchResult = manager.search( manager.getSearchEngine().getTag( "groupname" ).getDisplayName() + ":" + searchTerm,
                                                          additionalExpressions, boostingExpressions, 500, searchID );
        // A partial result with no entries returns at most the blank option, with a total of 0.
        if(searchResult.isPartialResult() && searchResult.getEntries().isEmpty())
        {
          return new SelectOptions( list, 0 );
        }

        Set<GUID> knownIds = new HashSet<>();
        final List<SearchResultEntry<GUID>> result = new ArrayList<>();
        // Adds entries from both searches into one shared result while skipping IDs already seen.
        // Entries keep the order in which they were first seen, and knownIds is shared across
        // calls.
        Consumer<List<SearchResultEntry<GUID>>> fillFinalResultWithEntries = (entries) -> {
          for( SearchResultEntry<GUID> e : entries )
          {
            if( knownIds.contains( e.getId() ) )
              continue;
            knownIds.add( e.getId() );
            result.add( e );
          }
        };

        fillFinalResultWithEntries.accept( searchResult.getEntries() );

        // Only active hits take part in the ancestor and descendant expansion. Inactive hits still
        // stay in the result.
        Set<UserGroupInfo> foundGroups = new HashSet<>();
        for( SearchResultEntry<GUID> entry : searchResult.getEntries() )
        {
          UserGroupInfo group = manager.getGroup( entry.getId() );
          if(group != null && group.isActive()) foundGroups.add( group );
        }

        // Maps a set of groups to their active parents. The loop below applies it level by level
        // until none remain, so the climb stops at the first inactive or missing parent.
        Function<Set<UserGroupInfo>, Set<UserGroupInfo>> getParentGroups = ( groups ) -> {
          Set<UserGroupInfo> parentGroups = new HashSet<>();
          for( UserGroupInfo group : groups )
          {
            GUID parentID = group.getParentID();
            if(parentID == null) continue;
            UserGroupInfo parent = manager.getGroup( parentID );
            if( parent != null && parent.isActive() )
            {
              parentGroups.add( parent );
            }
          }
          return parentGroups;
        };

        Set<GUID> allAncestorIDs = new HashSet<>();
        Set<UserGroupInfo> parentGroups = getParentGroups.apply( foundGroups );
        while(!parentGroups.isEmpty())
        {
          for( UserGroupInfo parent : parentGroups )
          {
            allAncestorIDs.add( parent.getID() );
          }
          parentGroups = getParentGroups.apply( parentGroups );
        }

        Set<GUID> allDescendantIDs = new HashSet<>();

        Set<UserGroupTreeUtils.DescendantGroups> allDescendantGroups = UserGroupTreeUtils.findDescendantGroups( foundGroups, manager.getAllGroups(), false );
        for( UserGroupTreeUtils.DescendantGroups entry : allDescendantGroups )
        {
          for( UserGroupInfo group : entry.getDescendantGroups() )
          {
            allDescendantIDs.add( group.getID() );
          }
        }

        Set<GUID> allAncestorAndDescendantIDs = new HashSet<>();
        allAncestorAndDescendantIDs.addAll( allAncestorIDs );
        allAncestorAndDescendantIDs.addAll( allDescendantIDs );

        // The second search fetches every ancestor and descendant by ID, with one OR condition per
        // GUID on the groupname field. The limit equals the number of IDs, so each one can be
        // returned.
        if(!allAncestorAndDescendantIDs.isEmpty())
        {
          int maxResults = allAncestorAndDescendantIDs.size();

          List<SearchExpression> searchConditions = new ArrayList<>();
          OrSearchExpression orSearchExpression = new OrSearchExpression();

          allAncestorAndDescendantIDs.forEach( groupID -> {
            orSearchExpression.add( new SearchCondition( "groupname", SearchCondition.SearchTermOperator.Equals, groupID.toString() ) );
          } );
          searchConditions.add( orSearchExpression );

          List<SearchResultEntry<GUID>> searchResultEntries = manager.search( "", searchConditions, Collections.emptyList(), maxResults, searchID ).getEntries();
          fillFinalResultWithEntries.accept( searchResultEntries );
        }

        // Each entry is keyed by its slash path from the root. For example, "Printers" under
        // "Hardware" gives "Hardware/Printers/". Sorting these paths case-insensitively places
        // each parent directly before its subtree.
        Map<SearchResultEntry<GUID>, String> pathes = new HashMap<>();
        for( SearchResultEntry<GUID> entry : result )
        {
          String path = getPath( entry.getId(), "" );
          pathes.put( entry, path );
        }

        List<SearchResultEntry<GUID>> sortedResult = pathes
            .entrySet()
            .stream()
            .sorted(Map.Entry.comparingByValue( String.CASE_INSENSITIVE_ORDER ))
            .map(Map.Entry::getKey)
            .collect( Collectors.toList() );

        // currentSize is the offset and chunkSize the count, and the end is clipped to the list
        // size. For example, with 45 results, offset 40 and chunk 20, entries 40 to 44 are
        // returned. The offset must not exceed the number of results, or subList throws.
        int start = currentSize;
        int end = start + chunkSize;
        end = Math.min( end, sortedResult.size() );
        List<SearchResultEntry<GUID>> subList = sortedResult.subList( start, end );
        for( SearchResultEntry<GUID> searchExpression : subList )
        {
          UserGroupInfo resourceGroup = manager.getGroup( searchExpression.getId() );
          // The level is the depth used to indent the option under its parents.
          int level = getLevel( resourceGroup );
          list.add( new SelectOption( resourceGroup.getID().toString(), resourceGroup.getDisplayName(), HDUsersAndGroups.getResourceIconKey( resourceGroup ), level ) );
        }
        // The total is the size of the full sorted result. The blank option is not counted in it.
        return new SelectOptions( list, sortedResult.size() );
      }

      // Counts ancestors by following parent IDs, so a group two levels below a root gives 2. A
      // parent ID that no longer resolves still counts one level, and then the walk stops.
      private int getLevel( UserGroupInfo resourceGroup )
      {
        int level = 0;
        GUID parentId = resourceGroup.getParentID();
        while( parentId != null )
        {
          level++;
          UserGroupInfo parent = UserGroupManager.getInstance().getGroup( parentId );
          if( parent != null )
          {
            parentId = parent.getParentID();
          }
          else
          {
            parentId = null;
          }
        }
        return level;
      }

      // Prepends this group's name to the path built so far, then recurses into the parent. The
      // recursion stops when there is no parent or when a group lists itself as its parent. An
      // inactive or missing group has a null name, which is concatenated as the text "null".
      private String getPath(GUID id, String parentPath)
      {
        parentPath = getName( id ) + "/" + parentPath;
        GUID parentId = getParentId( id );
        if( id.equals( parentId ) )
        {
          return parentPath;
        }
        if(parentId != null)
        {
          parentPath = getPath(parentId, parentPath);
        }

        return parentPath;
      }

      private String getName(GUID id)
      {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( id );
        return group != null && group.isActive() ? group.getName() : null;
      }

      // Inactive or missing groups report no parent, which ends the path at that point.
      private GUID getParentId(GUID id)
      {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( id );
        return group != null && group.isActive() ? group.getParentID() : null;
      }
    };
  }

  @Override
  public String getValueAsStringForIcon( TicketVO ticket )
  {
    // Without a resource, the column shows no icon.
    GUID resId = ticket.getResourceID();
    if( resId == null )
    {
      return null;
    }
    return getRessourceState( resId );
  }

  private String getRessourceState( GUID resId )
  {
    UserGroupInfo ressourceGroup = UserGroupManager.getInstance().getGroup( resId );
    return HDUsersAndGroups.getResourceIconKey( ressourceGroup );
  }

  @Override
  public URL getIconForValue( String valueAsString, int size )
  {
    // Turns the state keys produced by getRessourceState into images. Empty or unknown keys give
    // no icon.
    if( StringFunctions.isEmpty( valueAsString ) )
    {
      return null;
    }
    if( "deleted".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/delete_16.gif" );
    }
    else if( "write".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/resources_16.gif" );
    }
    else if( "read".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/resources_read_16.gif" );
    }
    else if( "blocked".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/resource_forign_16.gif" );
    }
    return null;
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    // Sort groups are keyed by resource ID. An empty key goes into the "unset" group, which has no
    // icon.
    return new ByIDSortGroupInformation( Tickets.FIELD_RESOURCE_GUID.getKey(), sortGroupKey -> {
      if( StringFunctions.isEmpty( sortGroupKey ) )
      {
        return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
      }
      GUID resID = GUID.valueOf( sortGroupKey );
      UserGroupManager groupManager = UserGroupManager.getInstance();
      UserGroupInfo ressourceGroup = groupManager.getGroup( resID );
      String displayName = "";
      if( ressourceGroup != null )
      {
        displayName = ressourceGroup.getDisplayName();
        GUID parentID = ressourceGroup.getParentID();
        // Prepends each ancestor's display name with " \ " as separator, giving for example
        // "Hardware \ Printers". The walk stops at the first parent that cannot be found.
        while( parentID != null )
        {
          UserGroupInfo parent = groupManager.getGroup( parentID );
          if(parent == null)
          {
            break;
          }
          parentID = parent.getParentID();

          displayName = parent.getDisplayName() + " \\ " + displayName;
        }
      }
      else
      {
        // A resource ID whose group no longer exists is labelled with the deleted message.
        displayName = Tickets.MSG.getMsg( "value.deleted" );
      }
      String iconKey = getRessourceState( resID );
      return new SortGroup( displayName, true, iconKey );
    } );
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    // Compares the display values case-insensitively, with tickets whose display value is null
    // sorting first.
    Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    return ( fisrt, second ) -> {
      return nullsFirst.compare( getDisplayValue( fisrt ), getDisplayValue( second ) );
    };
  }

}
