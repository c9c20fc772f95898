// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A field of a user account in the users and groups manager. By default it shows the value of the user field of the
 * same key.
 *
 * @param <T> the type of the value
 */
public abstract class UserFieldDefinition<T> extends FieldDefinition {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the field, by default also of the user field shown
     * @param fieldType the kind of editor
     * @param priority the place in the panel, lower first
     */
    public UserFieldDefinition( String fieldPanelKey, String fieldKey, String fieldType, int priority ) {
        super( fieldPanelKey, fieldKey, fieldType, priority );
    }

    /**
     * @param userAccount the account, null for a new account
     * @return the value of the user field of this key as JSON (its default value for a new account)
     */
    public FieldValue getFieldValue( UserAccount userAccount ) {
        UserField<Object> field = UserManager.getInstance().getField( getFieldKey() );
        Object value = null;
        if( field != null ) {
            value = userAccount == null ? field.getDefaultValue() : userAccount.getValue( field );
        }
        return new FieldValue( value == null ? null : new Json().toJson( value ) );
    }

    /**
     * @param userAccount the account, null for a new account
     * @return true if the field is shown; true unless overridden
     */
    public boolean isAvailable( UserAccount userAccount ) {
        return true;
    }

    /**
     * @param value the value as sent by the users and groups manager
     * @return the value
     */
    public abstract T convertFromString( String value );
}
