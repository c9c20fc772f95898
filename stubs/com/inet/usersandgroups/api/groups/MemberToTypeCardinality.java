// Stand-in for the platform's com.inet.usersandgroups.api.groups.MemberToTypeCardinality, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

/**
 * How many membership types a member of a group may hold at once.
 */
public enum MemberToTypeCardinality {
    /** exactly one membership type per member */
    One,
    /** any number of membership types per member, none included */
    Many
}
