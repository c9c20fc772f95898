// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A text shown in a panel of a user account, without value of its own. Subclasses give the text.
 */
public abstract class HintUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param priority the place in the panel, lower first
     */
    public HintUserFieldDefinition( String fieldPanelKey, int priority ) {
        super( fieldPanelKey, "hint" + priority, "fieldtype_hint", priority );
    }

    /**
     * @return the text shown
     */
    public abstract String getHint();

    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        return new FieldValue( new Json().toJson( getHint() ) );
    }

    @Override
    public String getLabel() {
        return null;
    }

    /**
     * @return null, a hint has no value
     */
    @Override
    public String convertFromString( String value ) {
        return null;
    }
}
