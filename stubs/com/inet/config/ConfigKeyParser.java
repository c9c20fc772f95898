// Stand-in for the platform's com.inet.config.ConfigKeyParser, written from its callers in this tree.
package com.inet.config;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the platform's licence key check. It accepts no key: there is no valid licence here.
 */
public class ConfigKeyParser {

    private static final String NO_LICENSE = "No valid license key.";

    /**
     * Checks a licence key. This stand-in refuses every key.
     * @param licenseKey the key, can be null or empty
     * @return no licence
     */
    public List<LicenseInfo> validate( String licenseKey ) {
        return Collections.emptyList();
    }

    /**
     * @param locale the language of the message
     * @return the state of the configured licence: never valid
     */
    public static LicenseInfo getCurrent( Locale locale ) {
        return new LicenseInfo( null, null, NO_LICENSE, Collections.emptyMap() );
    }
}
