// Stand-in for the platform's com.inet.usersandgroups.api.groups.MembershipType, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.function.Supplier;

/**
 * A kind of membership in a group (for example read or write access), known by its key.
 */
public class MembershipType {

    private final String key;

    private final Supplier<String> displayName;

    /**
     * @param key the key, stored with each membership
     * @param displayName gives the localized name
     */
    public MembershipType( String key, Supplier<String> displayName ) {
        if( key == null || key.trim().isEmpty() ) {
            throw new IllegalArgumentException( "key of membership type must not be empty" );
        }
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof MembershipType && key.equals( ((MembershipType)obj).key );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return displayName == null ? key : displayName.get();
    }
}
