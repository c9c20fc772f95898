package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;

/**
 * Key for the user who created this ReaStep.
 *
 */
public class ReaStepAttributeUserId extends ReaStepAttribute<GUID> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "reastepuserid";

    public ReaStepAttributeUserId() {
        super(KEY, null);
    }

    @Override
    public GUID copyValue(GUID value) {
        // The GUID is returned as is rather than copied.
        return value;
    }
}
