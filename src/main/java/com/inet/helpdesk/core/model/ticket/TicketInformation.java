package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

/**
 * Data block about which information is allowed by the ticket
 * 
 * <UL>
 * <LI>{@link #isEnableAnswer()} gets if you can answer this inquiry</LI>
 * <LI>{@link #isEnableEdit()} gets if you can edit this ticket</LI>
 * <LI>{@link #isEnableFinish()}gets if the inquiry can be finished</LI>
 * <LI>{@link #isProcessingTimeNeeded()} gets if in the closing Inquirymask is a processing time necessary</LI>
 * <UL>
 */
@JsonData
public class TicketInformation
{

  /**
   * All flags start permissive except processingTimeNeeded, but the only constructor sets all
   * four.
   */
  private boolean enableAnswer = true;

  private boolean enableEdit = true;

  private boolean enableFinish = true;

  private boolean processingTimeNeeded = false;

  /**
   * Constructor, set the ticket informations.
   * 
   * @param enableAnswer true if the inquiry could be answered, false if not.
   * @param enableEdit true if the inquiry could be edited, false if not..
   * @param enableFinish true if the inquiry could be finished, false if not.
   * @param processingTimeNeeded true if processingTimeNeeded, false if not.
   */
  public TicketInformation( boolean enableAnswer, boolean enableEdit, boolean enableFinish, boolean processingTimeNeeded )
  {
    this.enableAnswer = enableAnswer;
    this.enableEdit = enableEdit;
    this.enableFinish = enableFinish;
    this.processingTimeNeeded = processingTimeNeeded;
  }

  /**
   * gets if you can answer the inquiry
   * 
   * @return true if the inquiry could be answered, false if not.
   */
  public boolean isEnableAnswer()
  {
    return enableAnswer;
  }

  /**
   * gets if you can edit the inquiry
   * 
   * @return true if the inquiry could be edited, false if not.
   */
  public boolean isEnableEdit()
  {
    return enableEdit;
  }

  /**
   * gets if the inquiry can be finished
   * 
   * @return true if the inquiry could be finished, false if not.
   */
  public boolean isEnableFinish()
  {
    return enableFinish;
  }

  /**
   * get if in the closing Inquirymask is a processing time necessary
   * 
   * @return true if processingTimeNeeded, false if not.
   */
  public boolean isProcessingTimeNeeded()
  {
    return processingTimeNeeded;
  }
}
