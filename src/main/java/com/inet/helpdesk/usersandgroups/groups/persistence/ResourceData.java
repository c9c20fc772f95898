/*
 * Pairs a resource's name with its mutable group data; both are set once in the constructor and
 * are only read afterward.
 */
package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.usersandgroups.api.groups.MutableUserGroupData;

/**
 * Contains a name and its data.
 */
public class ResourceData {

    private String name;

    private MutableUserGroupData data;

    public ResourceData(String name, MutableUserGroupData data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public MutableUserGroupData getData() {
        return data;
    }
}
