/*
 * Records a change to a reaStep that already exists, known by its ID. It carries either a new text
 * or a bunId, depending on which constructor made it, and the other stays null.
 * OperationChangedTicketImpl.changeReaStep creates these and keeps them in its list of changed
 * steps.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OperationChangedReaStepImpl implements OperationChangedReaStep
{

  private int                 reaStepId;

  private MutableReaStepText  text;

  private Integer             bunId;

  OperationChangedReaStepImpl(int reaStepId, @Nonnull MutableReaStepText text)
  {
    this.reaStepId = reaStepId;
    this.text = text;
  }

  OperationChangedReaStepImpl(int reaStepId, int bunId)
  {
    this.reaStepId = reaStepId;
    this.bunId = bunId;
  }

  @Override
  public int getReaStepId()
  {
    return reaStepId;
  }

  public void setReaStepId(int reaStepId)
  {
    this.reaStepId = reaStepId;
  }

  @Override
  @Nullable
  public MutableReaStepText getText()
  {
    return this.text;
  }

  @Override
  public void setText(MutableReaStepText text)
  {
    this.text = text;
  }

  /**
   * Null when the text constructor was used; the int constructor autoboxes the bunId.
   */
  @Nullable
  public Integer getBunId()
  {
    return bunId;
  }

  @Override
  public String toString()
  {
    return "ReaId:" + reaStepId;
  }

}
