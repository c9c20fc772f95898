// Stand-in for the platform's com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;

/**
 * A panel of fields in the users and groups manager, shown for the users of one account type or the groups of one
 * group type. Field definitions name the panel by its key.
 */
public abstract class FieldPanelDefinition {

    private final Type type;

    private final String subType;

    private final String fieldPanelKey;

    private final int priority;

    private final boolean visibleInPreview;

    private final boolean editable;

    /**
     * @param type users or groups
     * @param subType the account type or group type name the panel is shown for
     * @param fieldPanelKey the key of the panel
     * @param priority the place of the panel, lower first
     */
    public FieldPanelDefinition( Type type, String subType, String fieldPanelKey, int priority ) {
        this( type, subType, fieldPanelKey, priority, false, true );
    }

    /**
     * @param type users or groups
     * @param subType the account type or group type name the panel is shown for
     * @param fieldPanelKey the key of the panel
     * @param priority the place of the panel, lower first
     * @param visibleInPreview true to show the panel in the preview too
     * @param editable true if the values of the panel can be edited
     */
    public FieldPanelDefinition( Type type, String subType, String fieldPanelKey, int priority, boolean visibleInPreview, boolean editable ) {
        this.type = type;
        this.subType = subType;
        this.fieldPanelKey = fieldPanelKey;
        this.priority = priority;
        this.visibleInPreview = visibleInPreview;
        this.editable = editable;
    }

    /**
     * @return users or groups
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the account type or group type name the panel is shown for
     */
    public String getSubType() {
        return subType;
    }

    /**
     * @return the key of the panel
     */
    public String getFieldPanelKey() {
        return fieldPanelKey;
    }

    /**
     * @return the name shown for the panel
     */
    public abstract String getDisplayName();

    /**
     * @return the text shown when the panel has no fields
     */
    public abstract String getEmptyHint();

    /**
     * @return true if the panel is shown; true unless overridden
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * @return the key of the help page of the panel, null unless overridden
     */
    public String getHelpKey() {
        return null;
    }

    @Override
    public String toString() {
        return type + "/" + subType + "/" + fieldPanelKey + " (" + priority + (visibleInPreview ? ", preview" : "") + (editable ? ", editable" : "") + ")";
    }
}
