package com.inet.helpdesk.shared.rpc;

import com.inet.lib.json.Json;

import java.util.Map;

/**
 * Util methods for RPC.
 */
public class RPCUtils {

    /**
     * Convert the data into a json string.
     *
     * @param data the input
     * @return the json string
     */
    public static String toJson(Object data) {
        // Each call creates its own Json instance, and this class keeps nothing between
        // conversions.
        final StringBuilder buffer = new StringBuilder();
        new Json().toJson(data, buffer);
        return buffer.toString();
    }

    /**
     * Convert a json to a java object.
     *
     * @param json the json string
     * @param requestClass the return type
     * @param <T> the return type
     * @return the converted data or null when the json does not contain the data
     */
    public static <T> T fromJson(String json, Class<T> requestClass) {
        // The cast to T is unchecked, so a result that does not match requestClass fails only
        // where the caller uses it.
        return (T)new Json().fromJson(json, requestClass);
    }

    /**
     * Convert a json to a java object.
     *
     * @param json the json string
     * @param requestClass the return type
     * @param extraFields This map is used to remember json data of the origin JSon object that is not part of the
     *            java object. The java object is the key of the main map, the field name the key of the second map
     *            and the field json the second map value.
     * @param <T> the return type
     * @return the converted data or null when the json does not contain the data
     */
    public static <T> T fromJson(String json, Class<T> requestClass,
            Map<Object, Map<String, String>> extraFields) {
        // The Json library fills extraFields keyed by the created objects; Packet reads them back
        // in getExtraData.
        return (T)new Json().fromJson(json, requestClass, extraFields);
    }

}
