package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The FieldInformation class. This container contains informations about the fields of a {@link com.inet.helpdesk.shared.model.user.UserData}, device object or
 * {@link com.inet.helpdesk.shared.model.ticket.TicketData} object.<br>
 * <br>
 * Contains the user defined display names for every supported {@link Field} which overwrite the default mapping.<br>
 * The max. field length of data fields with a string type.<br>
 */
@JsonData
public class FieldInformation implements Serializable {

    /**
     * Serialized form is the two maps plus the language; changing field types requires a new
     * version ID.
     */
    private static final long serialVersionUID = 1L;

    private HashMap<String, String> displayNames = new HashMap<String, String>();

    private HashMap<String, Integer> fieldMaxLength = new HashMap<String, Integer>();

    private final String language;

    /**
     * Private ctor for import purposes (JSON)
     */
    private FieldInformation() {
        language = "de";
    }

    /**
     * Creates the {@link FieldInformation} object that stored displayname and max field length of a spcific language
     * 
     * @param language the language
     */
    public FieldInformation(String language) {
        this.language = language;
    }

    /**
     * Adds a displayname to the field information object.<br>
     * This is a map of display names for the attributes of a field.<br>
     * 
     * @param field the fieldname
     * @param displayName the display name
     */
    public void addFieldDisplayName(String field, String displayName) {
        displayNames.put(field, displayName);
    }

    /**
     * gets the display name for a field, or the key of the {@link Field} with this name when the display name is not defined,
     * or the given field name if there is no such {@link Field}.
     * 
     * @param field the {@link Field}
     * @return the display name, the key of the field or the field name
     */
    public String getFieldDisplayName(String field) {
        String dName = displayNames.get(field);
        if (dName != null) {
            return dName;
        }
        try {
            // valueOf throws IllegalArgumentException for unknown names, which is caught as the
            // fallback; a null argument would throw NullPointerException instead, not caught here.
            Field f = Field.valueOf(field);
            return f.getKey();
        } catch (IllegalArgumentException e) {
            return field;
        }
    }

    /**
     * Returns the field to display name mapping
     * 
     * @return the display names
     */
    public HashMap<String, String> getDisplayNames() {
        return displayNames;
    }

    /**
     * gets the language of the field information object.
     * 
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Returns the max length of the database field.
     * 
     * @param field the name of the database field (KEY of the enum)
     * @return the length or -1 as default value
     */
    public int getFieldMaxLength(String field) {
        Integer fLength = fieldMaxLength.get(field);
        if (fLength != null) {
            return fLength.intValue();
        }
        return -1;
    }

    /**
     * Add the field name length as key and the length
     * 
     * @param field the db name of the field
     * @param maxLength the max length of the field
     */
    public void addFieldMaxLength(String field, int maxLength) {
        // A second call for the same field replaces the earlier length.
        fieldMaxLength.put(field, Integer.valueOf(maxLength));
    }

}
