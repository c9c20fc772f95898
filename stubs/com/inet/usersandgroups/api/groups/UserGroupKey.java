// Stand-in for the platform's com.inet.usersandgroups.api.groups.UserGroupKey, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.Objects;

/**
 * Names a group by its name and type.
 */
public final class UserGroupKey {

    private final String name;

    private final GroupType type;

    private UserGroupKey( String name, GroupType type ) {
        this.name = name;
        this.type = type;
    }

    /**
     * @param name the name of the group
     * @param type the type of the group
     * @return the key
     */
    public static UserGroupKey of( String name, GroupType type ) {
        if( name == null || type == null ) {
            throw new IllegalArgumentException( "name and type must not be null" );
        }
        return new UserGroupKey( name, type );
    }

    /**
     * @return the name of the group
     */
    public String getName() {
        return name;
    }

    /**
     * @return the type of the group
     */
    public GroupType getType() {
        return type;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof UserGroupKey) ) {
            return false;
        }
        UserGroupKey other = (UserGroupKey)obj;
        return name.equals( other.name ) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash( name, type );
    }

    @Override
    public String toString() {
        return type.getName() + ":" + name;
    }
}
