/*
 * Stores the set of action IDs allowed to all members of a group, with an empty set as the
 * default. The search tag indexes the set as a string map and takes its action display names from
 * FieldAllowedActions. When a value is normalized, null becomes an empty set and IDs unknown to
 * ActionManager are dropped before the base class sees it. Validation rejects null, and copies are
 * separate HashSets.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.user.fields.FieldAllowedActions;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Field to allow certain actions for all group members
 *
 */
public class GroupFieldAllowedActions extends UserGroupField<Set<Integer>>
{
  /**
   * the key of this field
   */
  public static final String KEY = "group_allowedactions";

  /**
   * create this field
   */
  public GroupFieldAllowedActions()
  {
    super( createSearchTag(), Collections.emptySet() );
  }

  private static SearchTag createSearchTag()
  {
    // The anonymous subclass overrides only the label and the map data, so both are fetched from
    // their providers on every call rather than fixed when the tag is built.
    return new SearchTag( KEY, SearchDataType.StringMap, false, new CollectionSearchTokenizer(), -10, KEY, true )
    {
      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
      }

      @Override
      public Map<? extends Comparable<?>, String> getMapData()
      {
        return FieldAllowedActions.getAllowedActionsDisplayNameMap();
      }
    };
  }

  @Override
  public Set<Integer> getValidOrDefaultValue( Set<Integer> originalValue, GUID entryID )
  {
    // Null goes straight to the empty default without reaching the base class.
    if( originalValue == null )
    {
      return Collections.emptySet();
    }
    //filter out invalid action IDs
    if( !originalValue.isEmpty() )
    {
      // Filtering runs only on a non-empty set, which skips the action lookup when there is
      // nothing to drop. retainAll then edits the passed set itself: {3, 99} with known actions
      // {1, 2, 3} becomes {3}.
      List<Integer> validActionIDs =
          ActionManager.getInstance().getAll( true ).stream().map( FieldVO::getId ).collect( Collectors.toList() );
      originalValue.retainAll( validActionIDs );
    }
    return super.getValidOrDefaultValue( originalValue, entryID );
  }

  @Override
  public void validate( Set<Integer> value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
  }

  @Override
  public Set<Integer> copyValue( Set<Integer> oldValue )
  {
    if( oldValue == null )
    {
      return null;
    }
    // A fresh HashSet keeps the copy apart from later in-place edits to the old set, such as the
    // filtering above.
    return new HashSet<>( oldValue );
  }
}
