// Stand-in for the platform's com.inet.shared.utils.Version, written from its callers in this tree.
package com.inet.shared.utils;

/**
 * A version as written, e.g. "21.10.280 (2022-01-20)".
 */
public class Version {

    private final String version;

    /**
     * @param version the version text
     */
    public Version( String version ) {
        this.version = version;
    }
}
