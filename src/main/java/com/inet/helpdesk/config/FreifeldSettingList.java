package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * List of free fields with settings
 */
@JsonData
public class FreifeldSettingList extends ConfigList<FreifeldSetting> {
    /**
     * Parses the string representation of the config list and creates a java object
     * @param value the string with the config list
     * @return the list of settings
     */
    @SuppressWarnings("unused")
    public static FreifeldSettingList valueOf( String value ) {
        // Delegates parsing to the generic ConfigList parser, typed to this list class.
        return valueOf( value, FreifeldSettingList.class );
    }
}
