// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.List;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The logins of a user account, each deletable unless it is the last one.
 */
public class LoginsUserFieldDefinition extends UserFieldDefinition<List<LoginSettings>> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the place in the panel, lower first
     */
    public LoginsUserFieldDefinition( String fieldPanelKey, String fieldKey, int priority ) {
        super( fieldPanelKey, fieldKey, "fieldtype_logins", priority );
    }

    /**
     * @return the logins of the account as JSON
     */
    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        List<LoginSettings> logins = userAccount == null ? new ArrayList<>() : userAccount.getLoginSettings();
        return new FieldValue( new Json().toJson( logins ) );
    }

    /**
     * @param loginSettings all logins of the account
     * @param login one of them
     * @param userAccount the account
     * @return true if the login may be deleted: the account keeps at least one login
     */
    protected boolean isDeletable( List<LoginSettings> loginSettings, LoginSettings login, UserAccount userAccount ) {
        return loginSettings.size() > 1;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public List<LoginSettings> convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return new ArrayList<>();
        }
        return new Json().fromJson( value, List.class, LoginSettings.class );
    }
}
