package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The key for the {@link com.inet.helpdesk.core.reasteps.ReaStepActionProvider} ID
 *
 */
public class ReaStepAttributeActionId extends ReaStepAttribute<Integer> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "reastepactionid";

    public ReaStepAttributeActionId() {
        super(KEY);
    }

    @Override
    public void validate(Integer value) {
        super.validate(value);
        // The action id is required; null is rejected.
        BasicFieldValidation.throwIfNull(value);
    }
}
