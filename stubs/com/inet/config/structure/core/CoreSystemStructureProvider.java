// Stand-in for the platform's com.inet.config.structure.core.CoreSystemStructureProvider, written from its callers in this tree.
package com.inet.config.structure.core;

import com.inet.config.structure.provider.ConfigStructureSettings;

/**
 * The platform's own settings. Requesting a trial licence is not possible here: no licence key is made.
 */
public class CoreSystemStructureProvider {

    /**
     * Would request a trial licence; this stand-in makes no key and leaves the settings as they are.
     * @param settings the settings
     */
    public static void requestTrialLicense( ConfigStructureSettings settings ) {
        // no licence keys are made
    }
}
