package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * The id of a changed reaStep.
 *
 */
public class ReaStepFieldChangedReaStep extends ReaStepField<Integer> {

  /**
   * The key which will be used to distinct this field
   */
  public static final String KEY = "reastepchangedreastep";

  public ReaStepFieldChangedReaStep() {
    super(KEY);
  }

  @Override
  public Integer copyValue(Integer value) {
    // The Integer is returned as is rather than copied.
    return value;
  }
}
