/*
 * Pairs an existing reaStep id with replacement text, which the initial-text lookup uses unless it
 * is null.
 */
package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;

public interface OperationChangedReaStep {

  void setText(final MutableReaStepText text);

  MutableReaStepText getText();

  int getReaStepId();

}
