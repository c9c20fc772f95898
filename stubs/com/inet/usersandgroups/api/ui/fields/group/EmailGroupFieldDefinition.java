// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.EmailGroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

/**
 * The e-mail addresses of a group.
 */
public abstract class EmailGroupFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the group field
     * @param priority the place in the panel, lower first
     */
    public EmailGroupFieldDefinition( String fieldPanelKey, String fieldKey, int priority ) {
        super( fieldPanelKey, fieldKey, "fieldtype_email", priority );
    }

    @Override
    public String convertFromString( String value ) {
        return value == null ? "" : value.trim();
    }

    /**
     * @throws ClientMessageException if a part of the value is no valid address, or the group field refuses it
     */
    @Override
    public void validate( Object value ) throws ClientMessageException {
        try {
            EmailAddressHelper.get().throwIfContainsInvalidEmailAddresses( (String)value );
        } catch( RuntimeException ex ) {
            throw new ClientMessageException( ex.getMessage() );
        }
        super.validate( value );
    }
}
