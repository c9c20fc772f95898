// Stand-in for the platform's com.inet.config.LicenseInfo, written from its callers in this tree.
package com.inet.config;

import java.util.Map;

/**
 * The result of checking a licence key: display name, licensee, error message and the attributes of the licence.
 * It is valid only if it has no error message.
 */
public class LicenseInfo {

    private final String              displayName;

    private final String              licensee;

    private final String              errorMessage;

    private final Map<String, String> attributes;

    /**
     * @param displayName the name to show
     * @param licensee the licensee
     * @param errorMessage why the licence is not valid, null if it is valid
     * @param attributes the attributes of the licence
     */
    public LicenseInfo( String displayName, String licensee, String errorMessage, Map<String, String> attributes ) {
        this.displayName = displayName;
        this.licensee = licensee;
        this.errorMessage = errorMessage;
        this.attributes = attributes;
    }

    /**
     * @return true if there is no error message
     */
    public boolean isValid() {
        return errorMessage == null;
    }

    /**
     * @return the licensee
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * @return the attributes of the licence
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return why the licence is not valid, null if valid
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
