package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The key for the id of the bundle which contained the ReaStep before the bundle was deleted
 * Only non null, if it was a bundle and was deleted
 *
 */
public class ReaStepAttributeOrgBunId extends ReaStepAttribute<Integer> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "reasteporgbunid";

    public ReaStepAttributeOrgBunId() {
        super(KEY);
    }

    @Override
    public void validate(Integer value) {
        super.validate(value);
        // Null is rejected here even when the attribute has been set explicitly.
        BasicFieldValidation.throwIfNull(value);
    }
}
