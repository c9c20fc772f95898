package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * Key for if a Bundle created ReaStep is visible in the list for {@link BundleManager}.
 *
 */
public class ReaStepAttributeBundleVisible extends ReaStepAttribute<Boolean> {

    /**
     * The key which will be used to distinct this field
     */
    public static final String KEY = "bundle_visible";

    public ReaStepAttributeBundleVisible() {
        // Defaults to false, so a step is hidden unless the flag is set.
        super(KEY, Boolean.FALSE);
    }

}
