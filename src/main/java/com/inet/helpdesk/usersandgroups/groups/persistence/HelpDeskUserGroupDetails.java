/*
 * Converts a group's field values and its permission set into one JSON string for storage and
 * reads the permissions back. toJsonizedDetails serializes each included field value to its own
 * JSON string keyed by field key, puts that map and the permissions into an instance and
 * serializes the whole instance. Permissions are stored as JSON text under the "permissions" key
 * of the properties map, so they are encoded twice; getPermissions undoes the inner encoding.
 */
package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@JsonData
public class HelpDeskUserGroupDetails {

    /**
     * The property key for the permissions set.
     */
    public static final String PROPERTY_PERMISSIONS = "permissions";

    /**
     * Extra string properties; the constructor writes only the permissions entry.
     */
    private HashMap<String, String> properties;

    /**
     * Maps each field key to the JSON text of its value.
     */
    private HashMap<String, String> fields;

    private HelpDeskUserGroupDetails() {
        // only needed for json
    }

    /**
     * Each value is serialized on its own, so the outer JSON holds the field values as strings.
     */
    public static String toJsonizedDetails(MutableUserGroupData groupData,
                                           Set<String> permissions) {
        try {
            Set<UserGroupField<Object>> includedFields = groupData.getIncludedFields();
            HashMap<String, String> jsonizedValues = new HashMap<String, String>(includedFields.size());
            for (UserGroupField<Object> field : includedFields) {
                Object value = groupData.get(field);
                String jsonData = new Json().toJson(value);
                jsonizedValues.put(field.getKey(), jsonData);
            }

            HelpDeskUserGroupDetails details = new HelpDeskUserGroupDetails(jsonizedValues, permissions);
            String jsonValue = new Json().toJson(details);
            return jsonValue;
        } catch (JsonException ex) {
            // Write failures surface as PersistenceException, while read failures in
            // getPermissions return an empty set instead.
            throw new PersistenceException(ex);
        }
    }

    public HelpDeskUserGroupDetails(HashMap<String, String> fields, Set<String> permissions) {
        properties = new HashMap<String, String>();

        // A null permission set is stored as an empty one, so the permissions property is always
        // written.
        if (permissions == null) {
            permissions = new HashSet<>();
        }
        properties.put(PROPERTY_PERMISSIONS, new Json().toJson(permissions));

        this.fields = fields;
    }

    public HashMap<String, String> getFields() {
        // Returns a new empty map, not stored in the field, when no fields were deserialized.
        return fields == null ? new HashMap<String, String>() : fields;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getPermissions() {
        try {
            String value = getProperty(HelpDeskUserGroupDetails.PROPERTY_PERMISSIONS);

            // Parses the inner JSON text as a set of strings.
            Set<String> perms = (Set<String>)new Json().fromJson(value,
                                                    new JsonParameterizedType(Set.class, new Type[]{String.class}));
            return perms;
        } catch (JsonException ex) {
            // A value that cannot be parsed yields an empty permission set rather than an error.
            return new HashSet<>();
        }
    }

    private String getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }
}
