// Stand-in for the platform's com.inet.usersandgroups.api.UserField, written from its callers in this tree.
package com.inet.usersandgroups.api;

import com.inet.search.SearchTag;

/**
 * A field of user accounts. Fields are registered as extensions; the user manager keeps and indexes their values.
 *
 * @param <VALUE> the type of the value
 */
public abstract class UserField<VALUE> extends Field<VALUE> {

    /**
     * A field that is not searchable and has no default value.
     * @param key the key of the field
     */
    public UserField( String key ) {
        super( key, null );
    }

    /**
     * A searchable field.
     * @param searchTag the search tag
     * @param defaultValue the default value
     */
    public UserField( SearchTag searchTag, VALUE defaultValue ) {
        super( searchTag, defaultValue );
    }

    /**
     * The value that the privileged account has in this field.
     * @return the default value unless overridden
     */
    public VALUE getValueForPrivilegedUser() {
        return getDefaultValue();
    }
}
