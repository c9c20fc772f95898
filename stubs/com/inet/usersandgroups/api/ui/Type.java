// Stand-in for the platform's com.inet.usersandgroups.api.ui.Type, written from its callers in this tree.
package com.inet.usersandgroups.api.ui;

/**
 * Whether an entry of the users and groups manager is a user or a group.
 */
public enum Type {
    /** a user account */
    user,
    /** a user group */
    group
}
