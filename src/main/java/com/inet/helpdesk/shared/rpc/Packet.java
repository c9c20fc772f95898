package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Base element for RPC call.
 */
@JsonData
public class Packet {

    /**
     * Generic command name for errors.
     */
    public static final String COMMAND_ERROR = "error";

    private String cmd;

    private String json;

    /**
     * Transient, so it is never sent. Each getData call refills it with JSON fields the target
     * class cannot hold, keyed by the created object.
     */
    private transient Map<Object, Map<String, String>> extraFields;

    /**
     * Only for Json.
     */
    private Packet() {
        // only for Json
    }

    /**
     * Create packet and convert the data into a json string.
     *
     * @param cmd the comand
     * @param data the data
     */
    public Packet(String cmd, Object data) {
        this.cmd = cmd;
        this.json = RPCUtils.toJson(data);
    }

    /**
     * Create packet with error info.
     *
     * @param ex the exception for the error indicator
     */
    public Packet(Throwable ex) {
        // The error packet carries ex.toString(), the class name and message, as its JSON payload.
        this(COMMAND_ERROR, ex.toString());
    }

    public String getCmd() {
        return cmd;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Check the indicator.
     *
     * @return true when this packet indicate an error.
     */
    public boolean isError() {
        return COMMAND_ERROR.equals(getCmd());
    }

    /**
     * Convert the data into a java object.
     *
     * @param requestClass the data class
     * @param <T> the return type
     * @return the data or null when the data should not be in this packet
     */
    public <T> T getData(Class<T> requestClass) {
        // Replaced on every call, so getExtraData only sees fields from the most recent getData
        // call.
        extraFields = new HashMap<>();
        return RPCUtils.fromJson(json, requestClass, extraFields);
    }

    /**
     * Convert the data into a java object using a Type.
     *
     * @param requestClass the data class
     * @return the data or null when the data should not be in this packet
     */
    public Object getData(Type requestClass) {
        extraFields = new HashMap<>();
        return new Json().fromJson(getJson(), requestClass, extraFields);
    }

    /**
     * Return the origin data of a data object of {@link #getData(Class)} or null when this information is not
     * available.
     *
     * @param data the result of getData
     * @param fieldName the name of the main field in data
     * @param clazz the class of the extra field
     * @param <T> the type of the extra field
     * @return the field value or null
     */
    public <T> T getExtraData(Object data, String fieldName, Class<T> clazz) {
        // Requires a prior getData call. Data must be the same object that getData returned,
        // because it is the map key.
        Map<String, String> data2JSONMap = extraFields.get(data);
        if (data2JSONMap == null) {
            return null;
        }
        String json = data2JSONMap.get(fieldName);
        if (json == null) {
            return null;
        }
        return RPCUtils.fromJson(json, clazz);
    }
}
