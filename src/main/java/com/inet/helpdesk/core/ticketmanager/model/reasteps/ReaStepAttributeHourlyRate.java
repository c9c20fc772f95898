package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Hourly rate which is valid for this reastep.
 *
 */
public class ReaStepAttributeHourlyRate extends ReaStepAttribute<Double> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "reastephourlyrate";

    public ReaStepAttributeHourlyRate() {
        super(KEY, 0.0);
    }

    @Override
    public void validate(Double value) {
        super.validate(value);
        BasicFieldValidation.throwIfNull(value);
        // Allowed range is 0 to the 1000.0 limit, for example 85.5 passes and -1 fails.
        BasicFieldValidation.throwIfNegative(value.doubleValue());
        BasicFieldValidation.throwIfExceedsLimit(value, 1000.0);
    }
}
