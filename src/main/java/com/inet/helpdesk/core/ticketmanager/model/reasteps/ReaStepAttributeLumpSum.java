package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Lump sum of this reaStep.
 *
 */
public class ReaStepAttributeLumpSum extends ReaStepAttribute<Double> {

  /**
   * The key which will be used to distinct this field
   */
  public static final String KEY = "reasteplumpsum";

  public ReaStepAttributeLumpSum() {
    super(KEY, 0.0);
  }

  @Override
  public Double getValidOrDefaultValue(Double value, GUID entryID) {
    // a missing value is treated as 0
    return super.getValidOrDefaultValue(value == null ? 0.0 : value, entryID);
  }

  @Override
  public void validate(Double value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    BasicFieldValidation.throwIfNegative(value.doubleValue());
  }
}
