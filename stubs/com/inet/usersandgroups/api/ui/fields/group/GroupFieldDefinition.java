// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A field of a group in the users and groups manager. By default it shows, validates and saves the value of the
 * registered group field of the same key.
 *
 * @param <T> the type of the value
 */
public abstract class GroupFieldDefinition<T> extends FieldDefinition {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the field, by default also of the group field
     * @param fieldType the kind of editor
     * @param priority the place in the panel, lower first
     */
    public GroupFieldDefinition( String fieldPanelKey, String fieldKey, String fieldType, int priority ) {
        super( fieldPanelKey, fieldKey, fieldType, priority );
    }

    /**
     * @return the registered group field of this definition's key, null if there is none
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private UserGroupField<Object> getGroupField() {
        for( UserGroupField field : ServerPluginManager.getInstance().get( UserGroupField.class ) ) {
            if( field.getKey().equals( getFieldKey() ) ) {
                return field;
            }
        }
        return null;
    }

    /**
     * @param group the group, null for a new group
     * @return the value of the group field as JSON (its default value for a new group)
     */
    public FieldValue getFieldValue( UserGroupInfo group ) {
        UserGroupField<Object> field = getGroupField();
        Object value = null;
        if( field != null ) {
            value = group == null ? field.getDefaultValue() : group.getValue( field );
        }
        return new FieldValue( value == null ? null : new Json().toJson( value ) );
    }

    /**
     * @param group the group, null for a new group
     * @return true if the field is shown; true unless overridden
     */
    public boolean isAvailable( UserGroupInfo group ) {
        return true;
    }

    /**
     * @param value the value as sent by the users and groups manager
     * @return the value
     */
    public abstract T convertFromString( String value );

    /**
     * @param value the converted value
     * @throws ClientMessageException if the group field refuses the value
     */
    public void validate( Object value ) throws ClientMessageException {
        UserGroupField<Object> field = getGroupField();
        if( field != null ) {
            try {
                field.validate( value );
            } catch( RuntimeException ex ) {
                throw new ClientMessageException( ex.getMessage() );
            }
        }
    }

    /**
     * Puts the value of the group field into the data to store.
     * @param group the group, null for a new group
     * @param userGroupUpdateData collects the changes
     * @param value the converted and validated value
     */
    public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value ) {
        UserGroupField<Object> field = getGroupField();
        if( field != null ) {
            userGroupUpdateData.getUserGroupData().put( field, value );
        }
    }
}
