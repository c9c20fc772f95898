// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.user;

/**
 * A text field of a user account.
 */
public abstract class StringUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * A single line text field.
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the user field
     * @param priority the place in the panel, lower first
     */
    public StringUserFieldDefinition( String fieldPanelKey, String fieldKey, int priority ) {
        this( fieldPanelKey, fieldKey, "fieldtype_text", priority );
    }

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the user field
     * @param fieldType the kind of editor, for example a multi-line one
     * @param priority the place in the panel, lower first
     */
    public StringUserFieldDefinition( String fieldPanelKey, String fieldKey, String fieldType, int priority ) {
        super( fieldPanelKey, fieldKey, fieldType, priority );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
