// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.FieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

/**
 * A field shown in a panel of the users and groups manager; registered with the dynamic extension manager. The user
 * and group kinds read, convert, validate and save the values.
 */
public abstract class FieldDefinition {

    private final String fieldPanelKey;

    private final String fieldKey;

    private final String fieldType;

    private final int priority;

    /**
     * @param fieldPanelKey the key of the panel the field is shown in
     * @param fieldKey the key of the field
     * @param fieldType the kind of editor of the field
     * @param priority the place of the field in its panel, lower first
     */
    protected FieldDefinition( String fieldPanelKey, String fieldKey, String fieldType, int priority ) {
        this.fieldPanelKey = fieldPanelKey;
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.priority = priority;
    }

    /**
     * @return the key of the field
     */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return the key of the panel the field is shown in
     */
    public String getFieldPanelKey() {
        return fieldPanelKey;
    }

    /**
     * @return the label of the field, null for none
     */
    public abstract String getLabel();

    @Override
    public String toString() {
        return fieldPanelKey + "/" + fieldKey + " (" + fieldType + ", " + priority + ")";
    }
}
