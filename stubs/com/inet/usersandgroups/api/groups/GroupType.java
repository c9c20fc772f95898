// Stand-in for the platform's com.inet.usersandgroups.api.groups.GroupType, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of a user group, known by its name. {@link #of(String)} hands back one instance per name, so types may be
 * compared by reference.
 */
public final class GroupType {

    private static final ConcurrentHashMap<String, GroupType> TYPES = new ConcurrentHashMap<>();

    private final String name;

    private GroupType( String name ) {
        this.name = name;
    }

    /**
     * @param name the name of the type
     * @return the one type of this name
     */
    public static GroupType of( String name ) {
        if( name == null ) {
            throw new IllegalArgumentException( "name of group type must not be null" );
        }
        return TYPES.computeIfAbsent( name, GroupType::new );
    }

    /**
     * @return the name of the type
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
