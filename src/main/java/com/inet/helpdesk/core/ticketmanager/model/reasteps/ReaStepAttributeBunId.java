package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The key for the bundle id
 *
 */
public class ReaStepAttributeBunId extends ReaStepAttribute<Integer> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "reastepbunid";

    public ReaStepAttributeBunId() {
        super(KEY);
    }

    @Override
    public void validate(Integer value) {
        super.validate(value);
        // The bundle id is required; null is rejected.
        BasicFieldValidation.throwIfNull(value);
    }
}
