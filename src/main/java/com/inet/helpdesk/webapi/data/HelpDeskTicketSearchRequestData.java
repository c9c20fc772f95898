package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.LocaleUtils;

import java.util.Locale;

/**
 *  Data class to hold a value object of the search request data.
 * 
 *
 */
@JsonData
public class HelpDeskTicketSearchRequestData
{

  /** the default maximum limit of search results */
  public static final int LIMIT = 100;

  private String query;

  /**
   * The JSON may set these to null, which overrides the defaults of 100 and 0.
   */
  private Integer limit = LIMIT;

  private Integer start = 0;

  private String locale;

  /**
   * Private constructor for json deserialization
   */
  private HelpDeskTicketSearchRequestData()
  {
    // for json deserialization
  }

  /**
   * @return the query String given by the request used for search filtering
   */
  public String getQuery()
  {
    return query;
  }

  /**
   * @return the maximum number of results to include in the response
   */
  public Integer getLimit()
  {
    return limit;
  }

  /**
   * @return the start index of search results
   */
  public Integer getStart()
  {
    return start;
  }

  /**
   * @return the locale for search result details
   */
  public Locale getLocale()
  {
    if (locale == null)
    {
      // Without an explicit locale, the locale of the current request thread is used.
      return ClientLocale.getThreadLocale();
    }
    return LocaleUtils.valueOf( locale );
  }

}
