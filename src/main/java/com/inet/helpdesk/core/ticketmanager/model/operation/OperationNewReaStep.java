/*
 * Describes a reaStep added to a changed ticket: its id, attributes, fields and text, which may be
 * replaced.
 */
package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;

public interface OperationNewReaStep {

  /**
   * For a new ticket, the first added step's id must equal the initial reaStep id attribute.
   */
  int getReaStepId();

  void setText(final MutableReaStepText text);

  MutableReaStepText getText();

  MutableReaStepData getFields();

  MutableReaStepAttributes getAttributes();


}
