package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Wrapper for the list of the incoming mail headers, which has a special marshalling. 
 *
 */
public class IncomingMailHeaderList extends ArrayList<String> {

    /**
     * Constructor.
     */
    public IncomingMailHeaderList() {
    }

    /**
     * Parse the json string as an IncomingMailHeaderList
     *
     * @param str the json string
     * @return the IncomingMailHeaderList
     */
    public static IncomingMailHeaderList valueOf(String str) {
        // Anything not starting with "[" is rejected before parsing, so only a JSON array is
        // accepted; a null string throws a NullPointerException.
        if (!str.startsWith("[")) {
            throw new IllegalArgumentException("invalid value: " + str);
        }
        // A fresh Json instance is created on every call.
        Json gson = new Json();
        // Parsing into this class keeps the special toString, so a list read from config writes
        // back as JSON.
        return gson.fromJson(str, IncomingMailHeaderList.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // toString writes the JSON array form that valueOf reads back.
        Json gson = new Json();
        StringBuilder sb = new StringBuilder();
        // Serialising into a StringBuilder keeps the output free of any list-style brackets that
        // ArrayList.toString would add.
        gson.toJson(this, sb);
        return sb.toString();
    }

}
