package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * This attribute has the flag, if reastep has a reasteptext. If the cached value of the ReaSteps is used,
 * the text might get loaded prematurely.
 *
 */
public class ReaStepAttributeHasText extends ReaStepAttribute<Boolean> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "reastephastext";

    public ReaStepAttributeHasText() {
        // Defaults to false, so a step counts as having no text unless the flag is set.
        super(KEY, Boolean.FALSE);
    }

}
