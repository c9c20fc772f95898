// Stand-in for the platform's com.inet.usersandgroups.api.FieldAndGroupTypeAssociation, written from its callers in this tree.
package com.inet.usersandgroups.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.usersandgroups.api.groups.GroupType;

/**
 * Says which group fields (by key) the groups of a group type have. Registered as an extension.
 */
public class FieldAndGroupTypeAssociation {

    private final GroupType   groupType;

    private final Set<String> fieldKeys;

    /**
     * @param groupType the group type
     * @param fieldKeys the keys of the group fields
     */
    public FieldAndGroupTypeAssociation( GroupType groupType, Set<String> fieldKeys ) {
        this.groupType = groupType;
        this.fieldKeys = Collections.unmodifiableSet( new LinkedHashSet<>( fieldKeys ) );
    }

    /**
     * @param groupType the group type
     * @param fieldKeys the keys of the group fields
     */
    public FieldAndGroupTypeAssociation( GroupType groupType, String... fieldKeys ) {
        this( groupType, new LinkedHashSet<>( Arrays.asList( fieldKeys ) ) );
    }

    /**
     * @return the group type
     */
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * @return the keys of the group fields
     */
    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
