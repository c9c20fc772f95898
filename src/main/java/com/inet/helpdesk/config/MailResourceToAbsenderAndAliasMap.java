package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.HashMap;

/**
 * used for mapping from user selected resources to user selected absender/aliases<p>
 *  Key   : "abs." or "ali." followed by the resource key<br>
 *  Value : the selected absender or alias
 */
public class MailResourceToAbsenderAndAliasMap extends HashMap<String, String> {

    /**
     * Parses the JSON form that toString writes; any value not starting with "{" is rejected, and
     * a null value throws before the check.
     */
    public static MailResourceToAbsenderAndAliasMap valueOf(String value) {
        if (value.startsWith("{")) {
            return new Json().fromJson(value, MailResourceToAbsenderAndAliasMap.class);
        } else {
            throw new IllegalArgumentException("invalid value: " + value);
        }
    }

    /**
     * Serializes the whole map as one JSON object, so valueOf(toString()) restores the same
     * entries.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        new Json().toJson(this, sb);
        return sb.toString();
    }

    /**
     *
     * @param resource resource key
     * @param absender selected absender key
     * @param alias selected alias key
     */
    public void addEntry( String resource, String absender, String alias ) {
        // Both entries share the resource key, differing only by the "abs." or "ali." prefix, so
        // one resource always stores one absender and one alias.
        put("abs." + resource, absender);
        put("ali." + resource, alias);
    }


    /**
     *
     * @param resource resource key
     * @return selected absender key
     */
    public String getAbsender(String resource) {
        // Returns null when no absender was stored for this resource.
        return get("abs."+resource);
    }


    /**
     *
     * @param resource resource key
     * @return selected alias key
     */
    public String getAlias(String resource) {
        // Returns null when no alias was stored for this resource.
        return get("ali."+resource);
    }

    /**
     * @param resName resource key
     * @param value selected absender key
     */
    public void setAbsender(String resName, String value) {
        put( "abs." + resName, value);
    }

    /**
     * @param resName resource key
     * @param value selected alias key
     */
    public void setAlias(String resName, String value) {
        put( "ali." + resName, value);
    }
}
