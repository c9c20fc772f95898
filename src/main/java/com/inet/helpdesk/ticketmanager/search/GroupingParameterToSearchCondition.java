package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import srv.ServerUtilities;

/**
 * Resembles a grouping parameter which can easily be resolved into a SearchCondition
 */
public class GroupingParameterToSearchCondition implements TicketSearchFilterOptions.FieldCondition {
  private int field;
  private Object value;

  public GroupingParameterToSearchCondition(int field, Object value){

    this.field = field;
    this.value = value;
  }

  public int field(){
    return field;
  }

  public Object value() {
    return value;
  }

  @Override
  public String toString()
  {
    return this.field + "=" + this.value;
  }

  private SearchExpression createSearchConditionForGrouping(int groupingType, Object groupingValue)
  {
    // -1: no grouping
    if(groupingType == -1){
      return null;
    }
    
    /* 
     * it is possible for groupingValue to be of type String or Integer, 
     * or both types. After this code block, both values should be set, if possible,
     * so it is possible to use just one
     */

    String groupingValueStr = (groupingValue instanceof String) ? ((String) groupingValue) : null;
    // Either form may be missing: an Integer is turned into its decimal String, and a String that
    // does not parse leaves the Integer null, so cases reading groupingValueInt can receive null.
    Integer groupingValueInt = (groupingValue instanceof Integer) ? ((Integer) groupingValue) : null;

    if ((groupingValueStr == null) && (groupingValueInt != null)) {
      groupingValueStr = String.valueOf(groupingValueInt);
    }

    if ((groupingValueInt == null) && (groupingValueStr != null)) {
      try {
        groupingValueInt = Integer.valueOf(groupingValueStr);

      } catch (NumberFormatException e) {
        // groupingValueInt remains null
      }
    }
    
    // An unmatched grouping type throws IllegalArgumentException; the message reports this.field,
    // which is the same value as groupingType when reached through getCondition.
    switch (groupingType) {
      case 0:
        return new SearchCondition(
            "statusid", 
            SearchCondition.SearchTermOperator.Equals, 
            groupingValue);
      case 1: {
        // The resource group itself is always part of the IN list, followed by only its direct
        // subgroups; grandchildren are not added.
        GUID resourceGroupUUID = HDUsersAndGroups.getResourceGroupUUID(groupingValueInt);
        List<GUID> ressis = new ArrayList<>();
        ressis.add(resourceGroupUUID);

        // include all direct sub groups of the resource group
        UserGroupManager.getInstance().getGroups(HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getGroupType()).stream()
          .filter(ugi -> ugi.getParentID() != null && ugi.getParentID().equals(resourceGroupUUID))
          .forEach(sub -> ressis.add(sub.getID()));

        return new SearchCondition(
            "resourceid",
            SearchCondition.SearchTermOperator.IN,
            ressis);
      }
      case 2:
          return new SearchCondition(
            "priorityid", 
            SearchCondition.SearchTermOperator.Equals, 
            groupingValue);
      case 3:
          return new SearchCondition(
            "classificationid", 
            SearchCondition.SearchTermOperator.Equals, 
            groupingValue);
      case 4:
        // The category id is passed through getValidOrDefaultValue with null as default, so the
        // condition compares against that result, not the raw value.
        Object rightOperand =
            Tickets.FIELD_CATEGORY_ID.getValidOrDefaultValue(groupingValueInt, null);
          return new SearchCondition(
            "categoryid",
            SearchCondition.SearchTermOperator.Equals,
            rightOperand);
      // A null value or the String "-1" means tickets without any owner; otherwise owners are
      // matched by the users found for that location.
      case 5:
        // no location given: search for tickets without owner
        if (groupingValue == null || groupingValue.equals("-1")) {
          return new SearchCondition(
            "ownerid",
            SearchCondition.SearchTermOperator.Equals,
            null);
        }

        // search for the users in the given location
        SearchCommand locationSearchCmd = new SearchCommand(
            "location",
            SearchCondition.SearchTermOperator.Equals,
            groupingValue);
        
        // execute the search for users
        Set<GUID> idsOfUsersInLocation = UserManager.getInstance().getSearchEngine().simpleSearch(locationSearchCmd);
        
        // and filter for those users
        return new SearchCondition(
            "ownerid",
            SearchCondition.SearchTermOperator.IN,
            idsOfUsersInLocation);
      // An int[] value selects owners from several groups at once; a single value is wrapped into
      // a one-element array, so a non-numeric String gives a null element there.
      case 6:
        // if we dont have a proper group id
        if (groupingValue == null || groupingValue.equals("-1")) {
          return new SearchCondition(
              "ownerid",
              SearchCondition.SearchTermOperator.Equals,
              null);
        }

        int[] groupIds = (groupingValue instanceof int[]) ? ((int[]) groupingValue) : new int[] { groupingValueInt };

        // translate the integer search value into a list
        List<Integer> groupIdsList = Arrays.stream(groupIds).boxed().collect(Collectors.toList());

        // translate the list into a searchcommand
        SearchCommand groupSearchCmd = new SearchCommand(
            "groupid",
            SearchCondition.SearchTermOperator.IN,
            groupIdsList);
        
        // execute the search
        Set<GUID> idsOfUsersInGroup = UserManager.getInstance().getSearchEngine().simpleSearch(groupSearchCmd);
        
        // and filter for those users
        return new SearchCondition(
            "ownerid",
            SearchCondition.SearchTermOperator.IN,
            idsOfUsersInGroup);
      case 7:
        return new SearchCondition(
            "itilid",
            SearchCondition.SearchTermOperator.Equals,
            groupingValue);
      case 8:
        Set<Integer> orderIDs =
            ServerUtilities.getOpenOrderController().getOrderIdsForTypeFreiauswahl(groupingValueStr);

        // The order controller supplies the matching ticket ids directly, so the result is a
        // prefiltered set rather than a field condition.
        return new PrefilteredSearchExpression(orderIDs);
      // A blank or missing editor searches for tickets without last editor; otherwise the value is
      // tried as a GUID first, then as a user name.
      case 9:     
        // if we dont have an editor, search for tickets without last editor
        if (groupingValueStr == null || groupingValueStr.trim().isEmpty()) {
          return new SearchCondition(
              "lasteditorid",
              SearchCondition.SearchTermOperator.Equals,
              null);
        }

        // check if we have a user guid as String and not just a given name
        try{
          GUID guid = GUID.valueOf(groupingValueStr);
          return new SearchCondition(
            "lasteditorid",
            SearchCondition.SearchTermOperator.Equals,
            guid);
        }catch(IllegalArgumentException isNotAGUID){
          // not a GUID, resolve as name below
        }

        // if groupingValue is not a GUID, but a user name
        // we need to resolve that name to an ID and search for that ID
        List<SearchExpression> additionalExpressions = new ArrayList<>();
        // The name search is limited to 10 hits and only the first is used, so an ambiguous name
        // picks whichever user the search returns first.
        SearchResult<GUID> searchResult = UserManager.getInstance()
            .search(groupingValueStr, additionalExpressions, Collections.emptyList(), 10, null);

        Iterator<SearchResultEntry<GUID>> iterator = searchResult.getEntries().iterator();
        if (iterator.hasNext()) {
          // use the first matching user
          SearchResultEntry<GUID> entry = iterator.next();
          GUID guid = entry.getId();
          return new SearchCondition(
            "lasteditorid",
            SearchCondition.SearchTermOperator.Equals,
            guid);
        }

        // no matching user was found: search for an editor value that cannot exist,
        // so that no ticket matches
        return new SearchCondition(
          "lasteditorid",
          SearchCondition.SearchTermOperator.Equals,
          ".");
      // Grouping types 10 to 12 have no case and fall to the exception below.
      case 13:
        return new SearchCondition(
          "ownerid",
          SearchCondition.SearchTermOperator.Equals,
          groupingValue);

      default:
        throw new IllegalArgumentException("Unknown type: " + this.field);
    }
  }

  /**
   * The condition is built anew on each call, so cases 1, 5, 6, 8 and 9 query users, groups or
   * orders every time.
   */
  @Override
  public SearchExpression getCondition()  {
    return createSearchConditionForGrouping(this.field, this.value);
  }
}
