/*
 * Holds one reaStep waiting to be added to a ticket: its generated ID, attributes, fields and
 * text. The constructor rejects null fields or attributes and keeps the given maps themselves, so
 * later edits by the creator show up here. The text is never null, because a null text becomes
 * MutableReaStepText.empty(), both at construction and through setText.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

import javax.annotation.Nonnull;

public class OperationNewReaStepImpl implements OperationNewReaStep
{

  private MutableReaStepAttributes attributes = new MutableReaStepAttributes();

  private MutableReaStepData       fields     = new MutableReaStepData();

  private MutableReaStepText       text;

  private final int           reaStepId;

  OperationNewReaStepImpl(int reaStepId,
                                 MutableReaStepAttributes attributes,
                                 MutableReaStepData fields,
                                 MutableReaStepText text)
  {
    if (fields == null)
    {
      throw new IllegalArgumentException("fields cannot be null");
    }

    if (attributes == null)
    {
      throw new IllegalArgumentException("attributes cannot be null");
    }

    this.attributes = attributes;
    this.fields = fields;
    // Goes through setText so that the null-to-empty rule applies from the start.
    setText(text);
    this.reaStepId = reaStepId;
  }

  @Override
  @Nonnull
  public MutableReaStepAttributes getAttributes()
  {
    return attributes;
  }

  @Override
  @Nonnull
  public MutableReaStepData getFields()
  {
    return fields;
  }

  @Override
  @Nonnull
  public MutableReaStepText getText()
  {
    return text;
  }

  @Override
  public void setText(MutableReaStepText text)
  {
    // Replacing null with an empty text lets getText keep its @Nonnull promise.
    this.text = text == null ? MutableReaStepText.empty() : text;
  }

  @Override
  public int getReaStepId()
  {
    return reaStepId;
  }

  @Override
  public String toString()
  {
    // Shows only the action ID, for example "Action: 5".
    return "Action: " + attributes.get(ReaStepVO.ATTRIBUTE_ACTION_ID);
  }

}
