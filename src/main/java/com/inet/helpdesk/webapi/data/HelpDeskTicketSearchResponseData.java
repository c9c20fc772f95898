package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.search.SuggestedValue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *  Data class to create a response JSON object for a ticket search request
 * 
 *
 */
@JsonData
public class HelpDeskTicketSearchResponseData
{

  private Set<?> ticketList;

  private boolean hasMore;

  private List<String> suggestedValues;

  private List<String> suggestedFields;

  /**
   * Private constructor, instances are created with {@link #from(Set, List, boolean)}.
   */
  private HelpDeskTicketSearchResponseData()
  {
    // only called from the factory method
  }

  /**
   * Creates a ticket list response object with the given set of ticket ids and suggested values.
   *
   * @param responseList the {@link Set} of ticket ids as the result of a search request
   * @param suggestedValues the {@link List} of {@link SuggestedValue} as suggestions of the filter options for this query
   * @param hasMore true, if the there are more result values to show for this page; else false
   * @return a new response data object with the given values
   */
  public static HelpDeskTicketSearchResponseData from( Set<Integer> responseList,
                                                       List<SuggestedValue> suggestedValues,
                                                       boolean hasMore )
  {
    HelpDeskTicketSearchResponseData response = new HelpDeskTicketSearchResponseData();

    // Whether ids are encoded depends on the current request, so the same set of results can come
    // back as raw ints or as encoded ids.
    if (!HelpDeskWebAPIHelper.requestRequiresEncodedTicketId())
    {
      response.ticketList = responseList;
    }
    else
    {
      response.ticketList = responseList.stream()
                                        .map( id -> Tickets.encodeTicketId( id ) )
                                        .collect( Collectors.toSet() );
    }
    response.hasMore = hasMore;
    // A key like "field:status" becomes "status"; 6 is the length of "field:".
    response.suggestedFields = suggestedValues.stream()
                                              .filter( e -> e.getKey()
                                                             .startsWith( "field:" ) )
                                              .map( e -> e.getKey()
                                                          .substring( 6 ) )
                                              .collect( Collectors.toList() );
    // For value suggestions the display name is used, not the key; keys with any other prefix are
    // dropped from both lists.
    response.suggestedValues = suggestedValues.stream()
                                              .filter( e -> e.getKey()
                                                             .startsWith( "value:" ) )
                                              .map( e -> e.getDisplayName() )
                                              .collect( Collectors.toList() );
    return response;
  }

}
