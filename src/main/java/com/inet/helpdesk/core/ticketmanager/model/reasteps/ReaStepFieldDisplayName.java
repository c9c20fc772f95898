package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Displayname of person who created this ReaStep.
 *
 */
public class ReaStepFieldDisplayName extends ReaStepField<String> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "reastepdisplayname";

    public ReaStepFieldDisplayName() {
        super(KEY, null);
    }

    @Override
    public void validate(String value) {
        super.validate(value);
        // The display name may be null; only non-null values are checked against the 255 limit.
        if (value != null) {
            BasicFieldValidation.throwIfLengthExceedsLimit(value, 255);
        }
    }
}
