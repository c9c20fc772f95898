package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.user.User;

import java.io.Serializable;
import java.util.Date;

/**
 * A data block of a ReaStep
 * 
 * <UL>
 * <li>{@link #getContent()} gets the content of the ReaStep</li>
 * <li>{@link #getDescription()} gets the description of the ReaStep (mostly information about who creates this step)</li>
 * <li>{@link #getEndDate()} gets the endDate of creation of the ReaStep</li>
 * <li>{@link #getAction()} gets the actionOfStep (takes and Action-object) see {@link Action}</li>
 * <li>{@link #getReaStepId()} gets the reaStepId</li>
 * <li>{@link #getStateId()} gets the sateID of this ReaStep </li>
 * </UL>
 */
@JsonData
public class ReaStep implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int reaStepId;

  /**
   * The step's Action. The Action type is deprecated.
   */
  private Action action;

  private int stateId;

  private Date endDate;

  private String content;

  private String stepDescription;

  private User sender;

  /**
   * Whether content holds HTML.
   */
  private boolean htmlContent;

  /**
   * Shown as-is; this class never sets it on its own.
   */
  private boolean foreignTicket;

  /**
   * Empty constructor for JSON.
   */
  @SuppressWarnings("unused")
  private ReaStep()
  {
    //JSON Constructor
  }

  /**
   * create a new ReaStep
   * 
   * @param reaStepId reaStepId
   * @param action Action of the step
   * @param endDate endDate of creation
   * @param sender User who creates the step
   * @param stepDescription description
   * @param content content
   * @param htmlContent {@link #isHtmlContent()}
   * @param foreignTicket {@link #isForeignTicket()}
   */
  public ReaStep( int reaStepId, Action action, Date endDate, User sender, String stepDescription, String content, boolean htmlContent, boolean foreignTicket )
  {
    this.reaStepId = reaStepId;
    this.action = action;
    // The state is copied from the action once, so a later change to the action's state is not
    // seen. A null action throws NullPointerException.
    this.stateId = action.getStateId();
    this.endDate = endDate;
    this.sender = sender;
    this.stepDescription = stepDescription;
    this.content = content;
    this.htmlContent = htmlContent;
    this.foreignTicket = foreignTicket;
  }

  /**
   * Get the ID of the step.
   * 
   * @return the step-ID.
   */
  public int getReaStepId()
  {
    return reaStepId;
  }

  /**
   * Get the action for the step.
   * 
   * @return the action.
   */
  public Action getAction()
  {
    return action;
  }

  /**
   * Get the current status-ID.
   * 
   * @return the status-ID.
   */
  public int getStateId()
  {
    return stateId;
  }

  /**
   * Get the content of the step.
   * 
   * @return the content.
   */
  public String getContent()
  {
    return content;
  }

  /**
   * Set the content of the step.
   * 
   * @param content the content.
   */
  public void setContent( String content )
  {
    this.content = content;
  }

  /**
   * Get the enddate of the step.
   * 
   * @return the date
   */
  public Date getEndDate()
  {
    return endDate;
  }

  /**
   * Get the user, which makes the step.
   * 
   * @return the user
   */
  public User getSender()
  {
    return sender;
  }

  /**
   * get the description of the Step
   * 
   * @return {@link #stepDescription}
   */
  public String getDescription()
  {
    return stepDescription;
  }
  
  /**
   * true, if the content is HTML-Code, otherwise false.
   * 
   * @return see above
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

  /**
   * get if is foreign ticket
   * @return foreign ticket
   */
  public boolean isForeignTicket()
  {
    return foreignTicket;
  }
}
