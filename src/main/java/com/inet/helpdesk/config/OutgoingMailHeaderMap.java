/*
 * Holds outgoing mail headers as a string-to-string map that converts to and from a JSON object
 * string.
 */
package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.HashMap;

/**
 * Map of headers for outgoing mails, stored as JSON.
 */
public class OutgoingMailHeaderMap extends HashMap<String, String> {

    /**
     * Only text that starts with "{" is parsed as JSON. Any other text raises
     * IllegalArgumentException.
     */
    public static OutgoingMailHeaderMap valueOf(String value) {
        if (value.startsWith("{")) {
            return new Json().fromJson(value, OutgoingMailHeaderMap.class);
        } else {
            throw new IllegalArgumentException("invalid value: " + value);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        new Json().toJson(this, sb);
        return sb.toString();
    }
}
