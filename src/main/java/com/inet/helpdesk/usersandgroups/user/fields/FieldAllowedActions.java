/*
 * Stores, per user, the set of action IDs an agent may use, with an empty set as the default. When
 * a set is read, it is filtered against the actions ActionManager currently returns, so IDs of
 * removed actions drop out. Search shows each ID with its action's display value through a
 * string-keyed map.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This field represents the assignment of action to a agent.
 */

public class FieldAllowedActions extends UserField<Set<Integer>> {
  public static final String KEY = "allowedactions";

  public FieldAllowedActions() {
    super(createSearchTag(), Collections.emptySet());
  }

  private static SearchTag createSearchTag() {
    // The tag is a string map, so getMapData supplies the string form of each action ID as a key
    // rather than an Integer.
    return new SearchTag( KEY, SearchDataType.StringMap, false, new CollectionSearchTokenizer(), -10, KEY, true ) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
      }

      @Override
      public Map<? extends Comparable<?>, String> getMapData() {
        return getAllowedActionsDisplayNameMap();
      }
    };
  }

  @Nonnull
  @Override
  public Set<Integer> getValidOrDefaultValue(@Nullable Set<Integer> value, @Nullable GUID userID) {
    // A null input yields the empty set without calling the superclass.
    if (value == null) {
      return Collections.emptySet();
    }
    // The set is filtered in place with retainAll, so it must be modifiable and the caller sees
    // the change; e.g. {1, 5, 9} with existing actions 1 and 9 becomes {1, 9}. An empty set skips
    // the action lookup.
    if (!value.isEmpty()) {
      List<Integer> validActionIDs = ActionManager.getInstance().getAll(true).stream().map(FieldVO::getId).collect(Collectors.toList());
      value.retainAll(validActionIDs);
    }
    return super.getValidOrDefaultValue(value, userID);
  }

  @Override
  public void validate(@Nonnull Set<Integer> value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
  }

  @Override
  public Set<Integer> copyValue(@Nullable Set<Integer> value) {
    if (value == null) {
      return null;
    }
    // A fresh HashSet, so edits to the copy don't reach the original value.
    return new HashSet<>(value);
  }

  public static Map<String, String> getAllowedActionsDisplayNameMap() {
    List<ActionVO> all = ActionManager.getInstance().getAll(true);
    Map<String, String> map = new HashMap<>();
    for (ActionVO actionVO : all) {
      // Keys use String.valueOf of the ID to match the StringMap search type; a later action with
      // the same ID overwrites the earlier entry.
      map.put(String.valueOf(actionVO.getId()), actionVO.getDisplayValue());
    }
    return map;
  }

}
