package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

/**
 * Data block for quickTickets
 */
@JsonData
public class QuickTicket
{

  /**
   * Database id of the quick ticket; not checked.
   */
  private int quickTicketId;

  /**
   * Display text as given; may be null.
   */
  private String quickTicketDisplayString;

  /**
   * Empty constructor for JSON.
   */
  @SuppressWarnings("unused")
  private QuickTicket()
  {
    //JSON-Constructor
  }

  /**
   * create a new quick ticket
   * 
   * @param quickTicketID the databaseID of the quickticket
   * @param displayString the displayname of the quickTicket
   */
  public QuickTicket( int quickTicketID, String displayString )
  {
    this.quickTicketId = quickTicketID;
    this.quickTicketDisplayString = displayString;
  }

  /**
   * getter for the id
   * 
   * @return {@link #quickTicketId}
   */
  public int getQuickTicketId()
  {
    return quickTicketId;
  }

  /**
   * getter for the displayString
   * 
   * @return {@link #quickTicketDisplayString}
   */
  public String getQuickTicketDisplayString()
  {
    return quickTicketDisplayString;
  }

}
