package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A {@link Field} for {@link ProcessingTime} information.
 *
 */
public class ReaStepFieldProcessingTime extends ReaStepField<ProcessingTime> {

  /**
   * The key which will be used to distinct this field
   */
  public static final String KEY = "reastepprocessingtime";

  public ReaStepFieldProcessingTime() {
    super(KEY);
  }

  @Override
  public void validate(ProcessingTime value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
  }

  @Override
  public ProcessingTime copyValue(ProcessingTime value) {
    // Copies by building a new ProcessingTime from start and end; a null value throws a
    // NullPointerException here.
    return ProcessingTime.of(value.getStart(), value.getEnd());
  }
}
