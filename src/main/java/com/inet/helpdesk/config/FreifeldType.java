package com.inet.helpdesk.config;

/**
 * The freifeld types
 */
public enum FreifeldType {
    /**
     * One selectable option
     */
    Single,
    /**
     * User was able edit the value.
     */
    Editable,
    /**
     * Multi selectable
     */
    Multi,
}
