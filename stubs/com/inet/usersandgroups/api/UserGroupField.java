// Stand-in for the platform's com.inet.usersandgroups.api.UserGroupField, written from its callers in this tree.
package com.inet.usersandgroups.api;

import com.inet.search.SearchTag;

/**
 * A field of user groups. Fields are registered as extensions and associated with group types.
 *
 * @param <VALUE> the type of the value
 */
public abstract class UserGroupField<VALUE> extends Field<VALUE> {

    /**
     * A field that is not searchable and has no default value.
     * @param key the key of the field
     */
    public UserGroupField( String key ) {
        super( key, null );
    }

    /**
     * A field that is not searchable.
     * @param key the key of the field
     * @param defaultValue the default value
     */
    public UserGroupField( String key, VALUE defaultValue ) {
        super( key, defaultValue );
    }

    /**
     * A searchable field.
     * @param searchTag the search tag
     * @param defaultValue the default value
     */
    public UserGroupField( SearchTag searchTag, VALUE defaultValue ) {
        super( searchTag, defaultValue );
    }
}
