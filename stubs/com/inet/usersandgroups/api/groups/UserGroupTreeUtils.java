// Stand-in for the platform's com.inet.usersandgroups.api.groups.UserGroupTreeUtils, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Walks the tree that the parent IDs of groups form.
 */
public class UserGroupTreeUtils {

    /**
     * A group with all groups below it.
     */
    public static class DescendantGroups {

        private final UserGroupInfo group;

        private final List<UserGroupInfo> descendantGroups;

        DescendantGroups( UserGroupInfo group, List<UserGroupInfo> descendantGroups ) {
            this.group = group;
            this.descendantGroups = descendantGroups;
        }

        /**
         * @return the groups below the group, each parent before its children
         */
        public List<UserGroupInfo> getDescendantGroups() {
            return descendantGroups;
        }

        @Override
        public boolean equals( Object obj ) {
            return obj instanceof DescendantGroups && group.getID().equals( ((DescendantGroups)obj).group.getID() );
        }

        @Override
        public int hashCode() {
            return group.getID().hashCode();
        }
    }

    private UserGroupTreeUtils() {
    }

    /**
     * @param group a group
     * @param allGroups all groups to look in
     * @return the group with all groups below it, deactivated ones included
     */
    public static DescendantGroups findDescendantGroups( UserGroupInfo group, Collection<UserGroupInfo> allGroups ) {
        return findDescendantGroups( group, allGroups, true );
    }

    /**
     * @param groups groups
     * @param allGroups all groups to look in
     * @param includeDeactivated false to leave out deactivated groups and what is below them
     * @return each of the groups with all groups below it
     */
    public static Set<DescendantGroups> findDescendantGroups( Collection<UserGroupInfo> groups, Collection<UserGroupInfo> allGroups, boolean includeDeactivated ) {
        Set<DescendantGroups> result = new HashSet<>();
        for( UserGroupInfo group : groups ) {
            result.add( findDescendantGroups( group, allGroups, includeDeactivated ) );
        }
        return result;
    }

    static DescendantGroups findDescendantGroups( UserGroupInfo group, Collection<UserGroupInfo> allGroups, boolean includeDeactivated ) {
        List<UserGroupInfo> descendants = new ArrayList<>();
        Set<GUID> seen = new HashSet<>();
        seen.add( group.getID() );
        List<GUID> parents = new ArrayList<>();
        parents.add( group.getID() );
        while( !parents.isEmpty() ) {
            List<GUID> next = new ArrayList<>();
            for( UserGroupInfo candidate : allGroups ) {
                if( candidate.getParentID() != null && parents.contains( candidate.getParentID() ) && (includeDeactivated || candidate.isActive())
                                && seen.add( candidate.getID() ) ) {
                    descendants.add( candidate );
                    next.add( candidate.getID() );
                }
            }
            parents = next;
        }
        return new DescendantGroups( group, descendants );
    }
}
